package com.example.mathfilestidyup.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.mathfilestidyup.api.SectionNode

// The folder picker's content: the folder list, the back button,
// the select button and the dismiss button.
@Composable
fun FolderPickerDialogContent(
    tree: List<SectionNode>, currentNodes: List<SectionNode>, currentFolder: MutableState<SectionNode?>
) {
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (currentFolderOf(currentFolder) != null) {
            // The lambda calls currentFolderOf when clicked, not when built, so only a new tree
            // needs a new lambda. A top-level folder has no parent, so going back from it sets
            // null, the root.
            val goUp = remember(tree) {
                { setCurrentFolder(currentFolder, findParent(tree, currentFolderOf(currentFolder)!!.id)) }
            }
            TextButton(onClick = goUp) {
                Text("← Back to ${if (currentFolderOf(currentFolder) == null) "All Files" else "Parent"}")
            }
        } else {
            Text(
                "Current: All Files (Root)",
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.height(8.dp))
        }

        LazyColumn {
            items(currentNodes) { folder ->
                val onClick = remember(folder) { { setCurrentFolder(currentFolder, folder) } }
                // Only "folder" nodes can be opened. Other types stay clickable but their clicks
                // do nothing, and they are shown dimmed.
                val isEnabled = folder.type == "folder"
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { if (isEnabled) onClick() }.padding(
                        vertical = 12.dp, horizontal = 16.dp
                    ), verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = folder.name,
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = FontWeight.Bold,
                            color = if (isEnabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(
                                alpha = 0.5f, ),
                        )
                        // Only "file" nodes get this hint. Other non-folder types are just dimmed.
                        if (folder.type == "file") {
                            Text(
                                text = "Files cannot be parent folders",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                            )
                        }
                    }
                }
                HorizontalDivider()
            }
        }
    }
}

/**
 * Depth-first search for the node whose direct children include targetId. The first match wins.
 * Returns null when the target is top-level or absent, or when nodes is null.
 */
private fun findParent(nodes: List<SectionNode>?, targetId: Int): SectionNode? {
    if (nodes == null) return null
    for (node in nodes) {
        // Children may be null, so "== true" treats a null list as no match.
        if (node.children?.any { it.id == targetId } == true) return node
        findParent(node.children, targetId)?.let { return it }
    }
    return null
}

@Composable
fun FolderPickerSelectButton(
    onSelect: (Int?) -> Unit, currentFolder: MutableState<SectionNode?>
) {
    // Reads the folder at click time, and a null id stands for the root. That is why onSelect is
    // the only remember key.
    val select = remember(onSelect) { { onSelect(currentFolderOf(currentFolder)?.id) } }
    TextButton(onClick = select) { Text("Move Here") }
}

@Composable
fun FolderPickerDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text("Cancel") }
}
