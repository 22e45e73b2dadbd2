package com.example.mathfilestidyup.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.mathfilestidyup.api.DocumentResponse
import com.example.mathfilestidyup.api.SectionNode
import com.example.mathfilestidyup.ui.viewmodel.TreeViewModel

@Composable
fun mainScreenContent(
    treeViewModel: TreeViewModel,
    isLoading: State<Boolean>,
    documents: State<List<DocumentResponse>>,
    baseUrl: String,
    currentSection: State<SectionNode?>,
    tree: State<List<SectionNode>>,
    canEditFolders: MutableState<Boolean>,
    nodeToMove: MutableState<SectionNode?>,
    nodeToCopy: MutableState<SectionNode?>,
    user: MutableState<*>,
    isAdmin: MutableState<Boolean>,
    canUpload: MutableState<Boolean>,
    padding: PaddingValues
) {
    Column(modifier = Modifier.fillMaxSize().padding(padding)) {
        // Top level shows the whole tree, otherwise the children of the opened section
        val sections = if (mainScreenCurrentSection(currentSection) == null) {
            mainScreenTree(tree)
        } else {
            mainScreenCurrentSection(currentSection)?.children ?: emptyList()
        }

        // A back button appears only inside a section, since the top level has nothing to go back
        // to.
        if (mainScreenCurrentSection(currentSection) != null) {
            TextButton(onClick = { treeViewModel.goBack() }) {
                mainScreenBackLabel()
            }
        }

        // weight(1f) lets the list fill the height left below the optional back button.
        LazyColumn(modifier = Modifier.weight(1f)) {
            items(sections) { node ->
                mainScreenSectionItem(node, treeViewModel, canEditFolders, nodeToMove, nodeToCopy)
            }
            item { mainScreenDocumentsHeader() }
            if (mainScreenIsLoading(isLoading)) {
                item { mainScreenLoadingItem() }
            } else if (mainScreenDocuments(documents).isEmpty() && sections.isEmpty()) {
                item { mainScreenEmptyItem() }
            } else {
                items(mainScreenDocuments(documents)) { document ->
                    mainScreenDocumentItem(
                        document, baseUrl, treeViewModel, user, isAdmin, canEditFolders, canUpload
                    )
                }
            }
        }
    }
}

private fun mainScreenMoveTo(
    treeViewModel: TreeViewModel,
    nodeToMove: MutableState<SectionNode?>,
    parentId: Int?
) {
    // Callers must set nodeToMove before calling; the !! throws if it is null.
    val node = mainScreenNodeToMove(nodeToMove)!!
    treeViewModel.moveSection(node.id, parentId)
    // The selection is cleared only after the move is requested, so the id is read first. Clearing
    // ends the pending move.
    setMainScreenNodeToMove(nodeToMove, null)
}

private fun mainScreenCopyTo(
    treeViewModel: TreeViewModel,
    nodeToCopy: MutableState<SectionNode?>,
    parentId: Int?
) {
    // Callers must set nodeToCopy before calling; the !! throws if it is null.
    val node = mainScreenNodeToCopy(nodeToCopy)!!
    treeViewModel.copySection(node.id, parentId)
    setMainScreenNodeToCopy(nodeToCopy, null)
}

@Composable
fun FolderPickerDialog(
    tree: List<SectionNode>,
    title: String,
    onDismiss: () -> Unit,
    onSelect: (Int?) -> Unit
) {
    // remember keeps the opened folder across recompositions. A newly shown dialog starts again at
    // the root level.
    val currentFolder = remember { mutableStateOf<SectionNode?>(null) }
    // Root level until a folder is opened, then that folder's children
    var currentNodes = tree
    if (folderPickerCurrentFolder(currentFolder) != null) {
        // A folder with null children is shown as empty rather than failing.
        currentNodes = folderPickerCurrentFolder(currentFolder)?.children ?: emptyList()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { folderPickerConfirmButton(onSelect, currentFolder) },
        dismissButton = { folderPickerDismissButton(onDismiss) },
        title = { Text(title) },
        text = { folderPickerList(tree, currentNodes, currentFolder) }
    )
}

private fun folderPickerCurrentFolder(currentFolder: MutableState<SectionNode?>): SectionNode? =
    currentFolder.value

fun setFolderPickerCurrentFolder(currentFolder: MutableState<SectionNode?>, node: SectionNode?) {
    currentFolder.value = node
}
