package com.example.mathfilestidyup.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.mathfilestidyup.api.SectionNode
import com.example.mathfilestidyup.ui.viewmodel.TreeViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Passing null clears the node held for copying.
 */
fun setNodeToCopy(nodeToCopyState: MutableState<SectionNode?>, node: SectionNode?) {
    nodeToCopyState.value = node
}

@Composable
fun newFolderNameField(newFolderNameState: MutableState<String>) {
    val newFolderName = newFolderName(newFolderNameState)
    // The text lives in caller-owned state so the Create button reads the same value.
    OutlinedTextField(
        value = newFolderName,
        onValueChange = { setNewFolderName(newFolderNameState, it) },
        label = { Text("New Folder Name") },
        singleLine = true
    )
}

@Composable
fun createFolderButton(
    treeViewModel: TreeViewModel,
    currentSectionState: State<SectionNode?>,
    newFolderNameState: MutableState<String>,
    showCreateFolderDialogState: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            val newFolderName = newFolderName(newFolderNameState)
            if (newFolderName.isNotBlank()) {
                // Blank or whitespace-only names are ignored and the dialog stays open. The parent
                // id is null when no section is selected.
                treeViewModel.createSection(newFolderName, selectedSection(currentSectionState)?.id)
                // The dialog closes and the name resets only after createSection has been called,
                // so the typed name is never lost on a blank check.
                setShowCreateFolderDialog(showCreateFolderDialogState, false)
                setNewFolderName(newFolderNameState, "")
            }
        },
        content = { Text("Create") }
    )
}

@Composable
fun cancelFolderButton(showCreateFolderDialogState: MutableState<Boolean>) {
    // Only closes the dialog. The typed name is kept, so reopening shows the earlier text.
    TextButton(
        onClick = {
            setShowCreateFolderDialog(showCreateFolderDialogState, false)
        },
        content = { Text("Cancel") }
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun mainTopAppBar(
    currentSectionState: State<SectionNode?>,
    coroutineScope: CoroutineScope,
    baseUrl: String,
    context: Context,
    onNavigateToAdmin: () -> Unit,
    onLogout: () -> Unit,
    isAdminState: MutableState<Boolean>,
    canEditFoldersState: MutableState<Boolean>,
    showCreateFolderDialogState: MutableState<Boolean>
) {
    TopAppBar(
        title = {
            Text(selectedSection(currentSectionState)?.name ?: "Math Files Tidy Up")
        },
        actions = {
            IconButton(
                onClick = {
                    coroutineScope.launch {
                        mainScreen13Action(baseUrl, context)
                    }
                },
                content = { Icon(Icons.Default.Refresh, "Reset") }
            )
            if (isAdmin(isAdminState)) {
                // Shown only to admins. Create Folder below depends on its own permission flag,
                // while Refresh and Logout are always shown.
                IconButton(
                    onClick = onNavigateToAdmin,
                    content = { Icon(Icons.Default.Settings, "Settings") }
                )
            }
            if (canEditFolders(canEditFoldersState)) {
                IconButton(
                    onClick = { setShowCreateFolderDialog(showCreateFolderDialogState, true) },
                    content = { Icon(Icons.Default.CreateNewFolder, "Create Folder") }
                )
            }
            IconButton(
                onClick = onLogout,
                content = { Icon(Icons.AutoMirrored.Filled.Logout, "Logout") }
            )
        }
    )
}

@Composable
fun uploadButton(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    canUploadState: MutableState<Boolean>
) {
    if (canUpload(canUploadState)) {
        FloatingActionButton(
            onClick = { launcher.launch("*/*") },
            content = { Icon(Icons.Default.Add, "Upload") }
        )
    }
}
