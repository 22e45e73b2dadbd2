package com.example.mathfilestidyup.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.mathfilestidyup.api.SectionNode

// One list row for a section, with an actions menu and the rename and delete dialogs.
@Composable
fun SectionItem(
    node: SectionNode,
    onClick: () -> Unit,
    onRename: ((String) -> Unit)?,
    onMove: (() -> Unit)?,
    onCopy: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    onMoveUp: (() -> Unit)?,
    onMoveDown: (() -> Unit)?,
) {
    var expanded by remember { mutableStateOf(false) }
    var showRenameDialog by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf(node.name) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // A null item_count is shown as 0, for example "Algebra (0)".
    ListItem(headlineContent = { Text(text = "${node.name} (${node.item_count ?: 0})") }, modifier = Modifier.clickable(onClick = onClick), supportingContent = null, leadingContent = { Icon(Icons.Default.Close, contentDescription = null) }, trailingContent = {
        Row(horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically, modifier = Modifier) {
            Box(modifier = Modifier) {
                IconButton(onClick = { expanded = !expanded }, modifier = Modifier) {
                    Icon(Icons.Default.MoreVert, contentDescription = null, modifier = Modifier)
                }
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }, modifier = Modifier) {
                    // Each entry appears only when its callback is non-null. If all six are null,
                    // the button still opens an empty menu.
                    if (onRename != null) {
                        // The draft is reset from the current name each time the dialog opens,
                        // because line 50 remembers only the first name. Without this, a cancelled
                        // edit or a rename made elsewhere would reappear as stale text.
                        DropdownMenuItem(leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) }, text = { Text(text = "Rename") }, onClick = { newName = node.name; showRenameDialog = true; expanded = false }, modifier = Modifier)
                    }
                    if (onMove != null) {
                        // Move, copy, and the reorder entries call their callbacks at once, with
                        // no confirmation.
                        DropdownMenuItem(leadingIcon = { Icon(Icons.Default.DateRange, contentDescription = null) }, text = { Text(text = "Move section") }, onClick = { onMove(); expanded = false }, modifier = Modifier)
                    }
                    if (onCopy != null) {
                        DropdownMenuItem(leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) }, text = { Text(text = "Copy section") }, onClick = { onCopy(); expanded = false }, modifier = Modifier)
                    }
                    if (onDelete != null) {
                        // Delete only opens a confirmation; onDelete runs from the dialog's
                        // confirm button, never directly from the menu.
                        DropdownMenuItem(leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) }, text = { Text(text = "Delete") }, onClick = { showDeleteDialog = true; expanded = false }, modifier = Modifier)
                    }
                    if (onMoveUp != null) {
                        DropdownMenuItem(leadingIcon = { Icon(Icons.Default.KeyboardArrowUp, contentDescription = null) }, text = { Text(text = "Move up") }, onClick = { onMoveUp(); expanded = false }, modifier = Modifier)
                    }
                    if (onMoveDown != null) {
                        DropdownMenuItem(leadingIcon = { Icon(Icons.Default.KeyboardArrowDown, contentDescription = null) }, text = { Text(text = "Move down") }, onClick = { onMoveDown(); expanded = false }, modifier = Modifier)
                    }
                }
            }
        }
    })
    // Showing needs both the flag and a non-null callback. If onRename turns null while open, the
    // dialog vanishes but the flag stays true, so it returns if the callback comes back.
    if (showRenameDialog && onRename != null) {
        // The draft goes to onRename exactly as typed, including empty or unchanged text; nothing
        // here trims or checks it.
        AlertDialog(onDismissRequest = { showRenameDialog = false }, confirmButton = { Button(onClick = { onRename(newName); showRenameDialog = false }, modifier = Modifier) {
            Text(text = "Save")
        } }, title = { Text(text = "Rename section") }, modifier = Modifier, dismissButton = { TextButton(onClick = { showRenameDialog = false }, modifier = Modifier) {
            Text(text = "Cancel")
        } }, text = { OutlinedTextField(value = newName, onValueChange = { newName = it }, label = { Text(text = "New name") }, singleLine = true, modifier = Modifier) })
    }
    // The same flag-and-callback rule as the rename dialog applies here.
    if (showDeleteDialog && onDelete != null) {
        AlertDialog(onDismissRequest = { showDeleteDialog = false }, confirmButton = { Button(onClick = { onDelete(); showDeleteDialog = false }, modifier = Modifier) {
            Text(text = "Delete")
        } }, title = { Text(text = "Delete section") }, modifier = Modifier, dismissButton = { TextButton(onClick = { showDeleteDialog = false }, modifier = Modifier) {
            Text(text = "Cancel")
        } }, text = { Text(text = "Delete '" + node.name + "'?") })
    }
}
