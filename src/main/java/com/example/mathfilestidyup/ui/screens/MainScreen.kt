package com.example.mathfilestidyup.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.mathfilestidyup.api.RetrofitClient
import com.example.mathfilestidyup.api.SectionNode
import com.example.mathfilestidyup.api.TokenManager
import com.example.mathfilestidyup.api.UserResponse
import com.example.mathfilestidyup.ui.viewmodel.TreeViewModel

@Composable
fun MainScreen(
    baseUrl: String,
    onLogout: () -> Unit,
    onNavigateToAdmin: () -> Unit,
    treeViewModel: TreeViewModel = viewModel()
) {
    // These are kept as State holders rather than delegated values so child composables read the
    // latest value themselves.
    val tree = treeViewModel.tree.collectAsState()
    val documents = treeViewModel.documents.collectAsState()
    val currentSection = treeViewModel.currentSection.collectAsState()
    val isLoading = treeViewModel.isLoading.collectAsState()
    val errorMessage by treeViewModel.errorMessage.collectAsState()
    val context = LocalContext.current
    
    // Show error toast
    LaunchedEffect(errorMessage) {
        // Clearing the error back to null lets a later identical message re-trigger this effect,
        // since an unchanged value would not restart it.
        errorMessage?.let {
            Toast.makeText(context, "Error: $it", Toast.LENGTH_LONG).show()
            treeViewModel.clearError()
        }
    }

    // Keyed on baseUrl so the view model is re-initialised if the server address changes.
    LaunchedEffect(baseUrl) {
        treeViewModel.init(baseUrl)
    }
    
    // Fetch user info once on screen load
    val user = remember { mutableStateOf<UserResponse?>(null) }
    val isAdmin = remember { mutableStateOf(false) }
    val canUpload = remember { mutableStateOf(false) }
    val canEditFolders = remember { mutableStateOf(false) }
    
    val tokenManager = remember { TokenManager(context) }
    // Keyed on Unit, so this runs once per entry into composition and keeps using the first
    // baseUrl even if it later changes.
    LaunchedEffect(Unit) {
        try {
            val me = RetrofitClient.getApi(baseUrl).getMe()
            user.value = me
            isAdmin.value = me.is_admin
            // Admins can always upload and edit folders, whatever the individual flags say.
            canUpload.value = me.can_upload || isAdmin.value
            canEditFolders.value = me.can_edit_folders || isAdmin.value
        } catch (e: Exception) {
            // Permissions stay at their defaults when the user info can't be loaded
        }
    }

    val coroutineScope = rememberCoroutineScope()

    // Upload state
    val showUploadDialog = remember { mutableStateOf(false) }
    val uploadDisplayName = remember { mutableStateOf("") }
    val selectedUri = remember { mutableStateOf<Uri?>(null) }
    val originalFileName = remember { mutableStateOf("") }

    // The launcher is registered on every composition. GetContent hands back a null uri when the
    // picker is cancelled.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri ->
            onUploadPicked(context, selectedUri, originalFileName, uploadDisplayName, showUploadDialog, uri)
        }
    )

    // Upload naming dialog
    if (showUploadDialog.value) {
        AlertDialog(
            onDismissRequest = { showUploadDialog.value = false },
            confirmButton = {
                uploadConfirmButton(coroutineScope, baseUrl, context, currentSection, treeViewModel, selectedUri, showUploadDialog, originalFileName, uploadDisplayName)
            },
            dismissButton = { uploadDismissButton(showUploadDialog) },
            title = { Text("Name Your Document") },
            text = { uploadDialogText(originalFileName, uploadDisplayName) }
        )
    }

    // Create Folder State
    val showCreateFolderDialog = remember { mutableStateOf(false) }
    val newFolderName = remember { mutableStateOf("") }
    
    // Move/Copy State
    val nodeToMove = remember { mutableStateOf<SectionNode?>(null) }
    val nodeToCopy = remember { mutableStateOf<SectionNode?>(null) }

    // Create Folder Dialog
    if (showCreateFolderDialog.value) {
        AlertDialog(
            onDismissRequest = { showCreateFolderDialog.value = false },
            confirmButton = {
                createFolderConfirmButton(treeViewModel, currentSection, newFolderName, showCreateFolderDialog)
            },
            dismissButton = { createFolderDismissButton(showCreateFolderDialog) },
            title = { Text("Create New Folder") },
            text = { createFolderText(newFolderName) }
        )
    }

    // Navigation Back Handler
    if (currentSection.value != null) {
        // Registered only inside a section, so at the root the back press falls through to the
        // default behaviour and leaves this screen.
        BackHandler {
            treeViewModel.goBack()
        }
    }

    // Main UI
    Scaffold(
        topBar = {
            mainTopBar(currentSection, coroutineScope, baseUrl, context, onNavigateToAdmin, onLogout, isAdmin, canEditFolders, showCreateFolderDialog)
        },
        floatingActionButton = {
            mainFloatingActionButton(launcher, canUpload)
        }
    ) { paddingValues ->
        mainContent(treeViewModel, isLoading, documents, baseUrl, currentSection, tree, canEditFolders, nodeToMove, nodeToCopy, user, isAdmin, canUpload, paddingValues)
    }

    // Move/Copy Dialogs
    if (nodeToMove.value != null) {
        // The node is captured once so the title uses the value that opened the dialog. Dismissing
        // clears nodeToMove, which removes the dialog.
        val targetNode = nodeToMove.value
        FolderPickerDialog(
            nodes = tree.value,
            title = "Move '${targetNode?.name}' To...",
            onDismiss = { nodeToMove.value = null },
            onPick = { destinationId -> onMoveFolderPicked(treeViewModel, nodeToMove, destinationId) }
        )
    }
    
    if (nodeToCopy.value != null) {
        val targetNode = nodeToCopy.value
        FolderPickerDialog(
            nodes = tree.value,
            title = "Copy '${targetNode?.name}' To...",
            onDismiss = { nodeToCopy.value = null },
            onPick = { destinationId -> onCopyFolderPicked(treeViewModel, nodeToCopy, destinationId) }
        )
    }
}
