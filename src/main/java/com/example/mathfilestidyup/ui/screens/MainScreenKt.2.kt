package com.example.mathfilestidyup.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.example.mathfilestidyup.api.SectionNode

// Action menu of a section item; each entry is shown only when its callback is given.
@Composable
private fun SectionItemActions(
    onRename: ((String) -> Unit)?,
    onMove: (() -> Unit)?,
    onCopy: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    onMoveUp: (() -> Unit)?,
    onMoveDown: (() -> Unit)?,
    expanded: MutableState<Boolean>,
    node: SectionNode,
    newName: MutableState<String>,
    showRenameDialog: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>
) {
    // No actions available, so no menu button at all.
    if (onRename == null && onMove == null && onCopy == null && onDelete == null && onMoveUp == null && onMoveDown == null) {
        return
    }

    // The Box wraps both the button and the menu so the dropdown anchors to the button's position.
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { expanded.value = true }) {
            Text("⋮", fontSize = MaterialTheme.typography.titleLarge.fontSize)
        }
        // Every entry below resets expanded after its action, so the menu closes after any choice.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false }
        ) {
            if (onMoveUp != null) {
                DropdownMenuItem(
                    text = { Text("\u2191 Move Up") },
                    onClick = {
                        onMoveUp()
                        expanded.value = false
                    }
                )
            }
            if (onMoveDown != null) {
                DropdownMenuItem(
                    text = { Text("\u2193 Move Down") },
                    onClick = {
                        onMoveDown()
                        expanded.value = false
                    }
                )
            }
            // Rename does not call onRename here. It seeds newName with the current name and opens
            // the rename dialog, so the field starts from the existing text.
            if (onRename != null) {
                DropdownMenuItem(
                    text = { Text("Rename") },
                    onClick = {
                        newName.value = node.name
                        showRenameDialog.value = true
                        expanded.value = false
                    }
                )
            }
            if (onMove != null) {
                DropdownMenuItem(
                    text = { Text("Move") },
                    onClick = {
                        onMove()
                        expanded.value = false
                    }
                )
            }
            if (onCopy != null) {
                DropdownMenuItem(
                    text = { Text("Copy") },
                    onClick = {
                        onCopy()
                        expanded.value = false
                    }
                )
            }
            // Delete only raises the confirmation dialog; onDelete itself is not invoked from this
            // menu.
            if (onDelete != null) {
                DropdownMenuItem(
                    text = { Text("Delete") },
                    onClick = {
                        showDeleteDialog.value = true
                        expanded.value = false
                    }
                )
            }
        }
    }
}

@Composable
private fun SectionItemNameField(
    newName: MutableState<String>
) {
    // The text lives in the caller's newName state, so the dialog reads the edited value directly;
    // singleLine keeps a name from spanning lines.
    OutlinedTextField(
        value = newName.value,
        onValueChange = { newName.value = it },
        singleLine = true,
    )
}
