package com.example.mathfilestidyup.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.mathfilestidyup.api.DocumentResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun deleteConfirmationText(doc: DocumentResponse) {
    Text("Are you sure you want to delete '${doc.display_name}'?")
}

@Composable
fun deleteConfirmButton(onDelete: () -> Unit, showDeleteDialog: androidx.compose.runtime.MutableState<Boolean>) {
    // onDelete runs before the dialog flag is cleared, so the dialog hides only after onDelete
    // returns.
    TextButton(onClick = { onDelete(); showDeleteDialog.value = false }) { Text("Delete") }
}

@Composable
fun cancelDeleteButton(showDeleteDialog: androidx.compose.runtime.MutableState<Boolean>) {
    TextButton(onClick = { showDeleteDialog.value = false }) { Text("Cancel") }
}

@Composable
fun documentNameText(doc: DocumentResponse) {
    Text(doc.display_name)
}

@Composable
fun documentDetailsText(sizeStr: String, doc: DocumentResponse) {
    Text("$sizeStr · ${doc.file_type}")
}

@Composable
fun documentMenuBox(expanded: MutableState<Boolean>, coroutineScope: CoroutineScope, context: android.content.Context,
                    baseUrl: String, doc: DocumentResponse, onDelete: (() -> Unit)?, showDeleteDialog: MutableState<Boolean>) {
    // The Box anchors the dropdown to the icon button.
    Box {
        IconButton(onClick = { expanded.value = true }) { Icon(Icons.Default.MoreVert, contentDescription = "More") }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            DropdownMenuItem(
                text = { Text("View Version History") },
                onClick = { coroutineScope.launch { runDocumentMenuAction(context, baseUrl, doc) }; expanded.value = false }
            )
            // The Delete item appears only when a delete callback exists; choosing it just opens
            // the confirmation dialog.
            if (onDelete != null) {
                DropdownMenuItem(
                    text = { Text("Delete") },
                    onClick = { showDeleteDialog.value = true; expanded.value = false }
                )
            }
        }
    }
}

fun launchDocumentAction(
    scope: CoroutineScope,
    context: Context,
    baseUrl: String,
    doc: DocumentResponse
) {
    // Fire-and-forget: this returns before the click action finishes, and cancelling scope cancels
    // the action.
    scope.launch { runDocumentClickAction(context, baseUrl, doc) }
}
