package com.example.mathfilestidyup.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.mathfilestidyup.api.DocumentResponse
import com.example.mathfilestidyup.api.SectionNode
import java.util.Locale

// Confirm button of the section rename dialog.
@Composable
fun sectionItemLambda15(
    onRename: (String) -> Unit,
    newName: MutableState<String>,
    showRenameDialog: MutableState<Boolean>
) {
    TextButton(onClick = { sectionItemLambda15_0_0(onRename, newName, showRenameDialog) }) {
        Text("Rename")
    }
}

private fun sectionItemLambda15_0_0(
    onRename: (String) -> Unit,
    newName: MutableState<String>,
    showRenameDialog: MutableState<Boolean>
) {
    // The name is passed on before the flag is cleared, so the callback gets the text that was in
    // the field when Confirm was pressed.
    onRename(sectionItemLambda7(newName))
    sectionItemLambda5(showRenameDialog, false)
}

// Dismiss button of the section rename dialog.
@Composable
fun sectionItemLambda16(showRenameDialog: MutableState<Boolean>) {
    TextButton(onClick = { sectionItemLambda5(showRenameDialog, false) }) {
        Text("Cancel")
    }
}

// Text of the section delete dialog.
@Composable
fun sectionItemLambda21(node: SectionNode) {
    Text("Are you sure you want to delete '${node.name}' and all its contents?")
}

// Confirm button of the section delete dialog.
@Composable
fun sectionItemLambda19(onDelete: () -> Unit, showDeleteDialog: MutableState<Boolean>) {
    // Deletion runs before the dialog is hidden. The dialog closes whether or not onDelete
    // succeeds.
    TextButton(onClick = {
        onDelete()
        sectionItemLambda11(showDeleteDialog, false)
    }) {
        Text("Delete")
    }
}

// Dismiss button of the section delete dialog.
@Composable
fun sectionItemLambda20(showDeleteDialog: MutableState<Boolean>) {
    TextButton(onClick = { sectionItemLambda11(showDeleteDialog, false) }) {
        Text("Cancel")
    }
}

@Composable
fun DocumentItem(
    doc: DocumentResponse,
    baseUrl: String,
    canDownload: Boolean,
    onDelete: (() -> Unit)?
) {
    // These states survive recomposition but reset when this item leaves the composition.
    val expanded = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Sizes below 0.1 MB are shown in whole kilobytes
    val sizeMb = doc.size_bytes / 1024f / 1024f
    // 0.1 MB is 104,857.6 bytes, so the KB form tops out near 102 KB. For example, 51,200 bytes
    // gives about 0.049 MB and shows as "50 KB", while 1,572,864 bytes shows as "1.5 MB".
    val sizeStr = if (sizeMb < 0.1f) {
        "${doc.size_bytes / 1024} KB"
    } else {
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        String.format(Locale.US, "%.1f MB", sizeMb)
    }

    // The dialog needs both the flag and a non-null onDelete. Without a delete callback, a set
    // flag shows nothing.
    if (documentItemLambda4(showDeleteDialog) && onDelete != null) {
        AlertDialog(
            onDismissRequest = { documentItemLambda5(showDeleteDialog, false) },
            confirmButton = { documentItemLambda7(onDelete, showDeleteDialog) },
            dismissButton = { documentItemLambda8(showDeleteDialog) },
            title = { Text("Delete Document?") },
            text = { documentItemLambda9(doc) }
        )
    }

    // Tapping the row and the trailing content both receive baseUrl and the coroutine scope.
    ListItem(
        headlineContent = { documentItemLambda11(doc) },
        modifier = Modifier
            .fillMaxWidth()
            .clickable { documentItemLambda10_0(coroutineScope, context, baseUrl, doc) },
        supportingContent = { documentItemLambda12(sizeStr, doc) },
        leadingContent = {
            Icon(Icons.Default.Info, contentDescription = null)
        },
        trailingContent = {
            documentItemLambda13(expanded, coroutineScope, context, baseUrl, doc, onDelete, showDeleteDialog)
        }
    )
}

private fun documentItemLambda1(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun documentItemLambda2(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

private fun documentItemLambda4(showDeleteDialog: MutableState<Boolean>): Boolean = showDeleteDialog.value

private fun documentItemLambda5(showDeleteDialog: MutableState<Boolean>, value: Boolean) {
    showDeleteDialog.value = value
}
