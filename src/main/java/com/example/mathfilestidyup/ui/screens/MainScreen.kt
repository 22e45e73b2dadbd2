/*
 * Shows the section tree and the documents of the opened section, using the flows of
 * TreeViewModel. From this screen the user can upload files, create, rename, move, copy, delete
 * and reorder folders, open documents and run an update check. MainScreen owns all dialog,
 * selection and permission state as remembered MutableState objects and hands them down to small
 * composables and plain functions, which read and write them through tiny getter and setter
 * helpers. Permissions come from one getMe call; until it succeeds, the admin, upload and edit
 * flags stay false, so those controls are hidden. Move and copy take two steps: a row menu stores
 * the node, which opens FolderPickerDialog, and the chosen destination is sent to the view model
 * and the node is cleared.
 */
package com.example.mathfilestidyup.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.mathfilestidyup.BuildConfig
import com.example.mathfilestidyup.api.DocumentResponse
import com.example.mathfilestidyup.api.RetrofitClient
import com.example.mathfilestidyup.api.SectionNode
import com.example.mathfilestidyup.api.TokenManager
import com.example.mathfilestidyup.api.UserResponse
import com.example.mathfilestidyup.ui.viewmodel.TreeViewModel
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Root composable of the screen. treeViewModel defaults to the viewModel() instance of the nearest
 * ViewModelStoreOwner, so it survives recomposition and configuration changes. A caller may pass
 * its own instance instead.
 */
@Composable
fun MainScreen(
    baseUrl: String,
    onLogout: () -> Unit,
    onNavigateToAdmin: () -> Unit,
    treeViewModel: TreeViewModel = viewModel()
) {
    // These are kept as State objects, not delegated values, because they are passed down and read
    // via .value inside the child composables. A change then recomposes the readers rather than
    // only this function.
    val tree = treeViewModel.tree.collectAsState()
    val documents = treeViewModel.documents.collectAsState()
    val currentSection = treeViewModel.currentSection.collectAsState()
    val isLoading = treeViewModel.isLoading.collectAsState()
    val errorMessage by treeViewModel.errorMessage.collectAsState()
    val context = LocalContext.current
    
    // Show error toast
    LaunchedEffect(errorMessage) {
        // LaunchedEffect restarts only when its key changes. Clearing the error right after the
        // toast resets it to null, so the same message arriving again counts as a new key and is
        // shown again.
        errorMessage?.let {
            Toast.makeText(context, "Error: $it", Toast.LENGTH_LONG).show()
            treeViewModel.clearError()
        }
    }

    // Keyed on baseUrl, so init runs on first composition and again only when the URL changes, not
    // on every recomposition.
    LaunchedEffect(baseUrl) {
        treeViewModel.init(baseUrl)
    }
    
    // Fetch user info once on screen load
    val user = remember { mutableStateOf<UserResponse?>(null) }
    val isAdmin = remember { mutableStateOf(false) }
    val canUpload = remember { mutableStateOf(false) }
    val canEditFolders = remember { mutableStateOf(false) }
    
    val tokenManager = remember { TokenManager(context) }
    // Keyed on Unit, so the profile is fetched once each time MainScreen enters composition.
    LaunchedEffect(Unit) {
        try {
            val me = RetrofitClient.getApi(baseUrl).getMe()
            user.value = me
            isAdmin.value = me.is_admin
            // Admin implies the other rights. For example, is_admin true with can_upload false
            // gives canUpload true. isAdmin is assigned on the line above, so it must stay first.
            canUpload.value = me.can_upload || isAdmin.value
            canEditFolders.value = me.can_edit_folders || isAdmin.value
        } catch (e: Exception) {
            // Permissions stay at their defaults when the user info can't be loaded
        }
    }

    // Coroutines started from this scope are cancelled when MainScreen leaves composition. That
    // includes the upload launched from the naming dialog.
    val coroutineScope = rememberCoroutineScope()

    // Upload state
    val showUploadDialog = remember { mutableStateOf(false) }
    // The picker callback, the dialog text and the confirm button share these three states. The
    // picker fills them, the dialog edits the display name, and the confirm button reads them all.
    val uploadDisplayName = remember { mutableStateOf("") }
    val selectedUri = remember { mutableStateOf<Uri?>(null) }
    val originalFileName = remember { mutableStateOf("") }

    // GetContent takes its MIME filter at launch time and returns null when the user backs out of
    // the picker.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri ->
            onUploadPicked(context, selectedUri, originalFileName, uploadDisplayName, showUploadDialog, uri)
        }
    )

    // Upload naming dialog
    if (showUploadDialog.value) {
        // Confirm, Cancel and an outside tap each set showUploadDialog to false, which removes the
        // dialog on the next composition.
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
    // The folder name is cleared only after a successful Create. Cancel keeps the typed text for
    // the next time the dialog opens.
    val newFolderName = remember { mutableStateOf("") }
    
    // Move/Copy State
    val nodeToMove = remember { mutableStateOf<SectionNode?>(null) }
    // A non-null value here means the folder picker is open for that node. Setting the value back
    // to null closes it.
    val nodeToCopy = remember { mutableStateOf<SectionNode?>(null) }

    // Create Folder Dialog
    if (showCreateFolderDialog.value) {
        AlertDialog(
            onDismissRequest = { showCreateFolderDialog.value = false },
            confirmButton = {
                createFolderButton(treeViewModel, currentSection, newFolderName, showCreateFolderDialog)
            },
            dismissButton = { cancelFolderButton(showCreateFolderDialog) },
            title = { Text("Create New Folder") },
            text = { newFolderNameField(newFolderName) }
        )
    }

    // Navigation Back Handler
    if (currentSection.value != null) {
        // The handler is registered only while a section is open. At the root, system back goes to
        // outer handlers instead.
        BackHandler {
            treeViewModel.goBack()
        }
    }

    // Main UI
    Scaffold(
        topBar = {
            mainTopAppBar(currentSection, coroutineScope, baseUrl, context, onNavigateToAdmin, onLogout, isAdmin, canEditFolders, showCreateFolderDialog)
        },
        floatingActionButton = {
            uploadButton(launcher, canUpload)
        }
    ) { paddingValues ->
        mainScreenContent(treeViewModel, isLoading, documents, baseUrl, currentSection, tree, canEditFolders, nodeToMove, nodeToCopy, user, isAdmin, canUpload, paddingValues)
    }

    // Move/Copy Dialogs
    if (nodeToMove.value != null) {
        // Dismissing clears nodeToMove, which removes the dialog.
        FolderPickerDialog(
            tree = tree.value,
            title = "Move '${nodeToMove.value?.name}' To...",
            onDismiss = { nodeToMove.value = null },
            onSelect = { destinationId -> mainScreenMoveTo(treeViewModel, nodeToMove, destinationId) }
        )
    }
    
    // Same flow as move, but the chosen destination goes to copySection.
    if (nodeToCopy.value != null) {
        FolderPickerDialog(
            tree = tree.value,
            title = "Copy '${nodeToCopy.value?.name}' To...",
            onDismiss = { nodeToCopy.value = null },
            onSelect = { destinationId -> mainScreenCopyTo(treeViewModel, nodeToCopy, destinationId) }
        )
    }
}

/**
 * Public setter, used both by the section row's Copy entry and by mainScreenCopyTo to close the
 * dialog.
 */
fun setNodeToCopy(nodeToCopyState: MutableState<SectionNode?>, node: SectionNode?) {
    nodeToCopyState.value = node
}

@Composable
fun newFolderNameField(newFolderNameState: MutableState<String>) {
    // Reads through the helper, so this field recomposes whenever the shared draft changes.
    val newFolderName = newFolderName(newFolderNameState)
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
                // The new folder is created inside the open section, or at the top level (null
                // parent) when no section is open. A blank name such as "  " does nothing and
                // leaves the dialog open.
                treeViewModel.createSection(newFolderName, selectedSection(currentSectionState)?.id)
                setShowCreateFolderDialog(showCreateFolderDialogState, false)
                setNewFolderName(newFolderNameState, "")
            }
        },
        content = { Text("Create") }
    )
}

@Composable
fun cancelFolderButton(showCreateFolderDialogState: MutableState<Boolean>) {
    TextButton(
        onClick = {
            setShowCreateFolderDialog(showCreateFolderDialogState, false)
        },
        content = { Text("Cancel") }
    )
}

/**
 * The title shows the open section's name, or the app title at the root. Action icons appear in
 * this order: refresh, settings (admin only), create folder (folder editors only), logout.
 */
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
                        // checkForUpdate switches to the main thread itself, so it can be launched
                        // from any scope.
                        checkForUpdate(baseUrl, context)
                    }
                },
                content = { Icon(Icons.Default.Refresh, "Reset") }
            )
            if (isAdmin(isAdminState)) {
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

/**
 * Without upload rights no button is composed at all, so the picker can't be reached from this
 * screen.
 */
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
    user: MutableState<UserResponse?>,
    isAdmin: MutableState<Boolean>,
    canUpload: MutableState<Boolean>,
    padding: PaddingValues
) {
    // The padding from Scaffold keeps the content clear of the top bar and the floating button.
    Column(modifier = Modifier.fillMaxSize().padding(padding)) {
        // Top level shows the whole tree, otherwise the children of the opened section
        val sections = if (mainScreenCurrentSection(currentSection) == null) {
            mainScreenTree(tree)
        } else {
            mainScreenCurrentSection(currentSection)?.children ?: emptyList()
        }

        // This on-screen back button does the same as the system BackHandler in MainScreen.
        if (mainScreenCurrentSection(currentSection) != null) {
            TextButton(onClick = { treeViewModel.goBack() }) {
                mainScreenBackLabel()
            }
        }

        // weight(1f) gives the list all the height left below the back button, so the list scrolls
        // instead of overflowing.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Subfolders come first, then the "Documents" header, then the documents or a status
            // row.
            items(sections) { node ->
                mainScreenSectionItem(node, treeViewModel, canEditFolders, nodeToMove, nodeToCopy)
            }
            item { mainScreenDocumentsHeader() }
            // While documents load, the subfolder rows stay visible and only the documents part
            // shows "Loading...".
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

/**
 * The dialog that calls this exists only while nodeToMove is non-null, which the !! relies on. A
 * null parentId moves the section to the top level. Clearing the state afterwards closes the
 * dialog.
 */
fun mainScreenMoveTo(
    treeViewModel: TreeViewModel,
    nodeToMove: MutableState<SectionNode?>,
    parentId: Int?
) {
    val node = mainScreenNodeToMove(nodeToMove)!!
    treeViewModel.moveSection(node.id, parentId)
    setMainScreenNodeToMove(nodeToMove, null)
}

/**
 * Same rules as mainScreenMoveTo, for copying. setNodeToCopy(null) closes the copy dialog.
 */
fun mainScreenCopyTo(
    treeViewModel: TreeViewModel,
    nodeToCopy: MutableState<SectionNode?>,
    parentId: Int?
) {
    val node = mainScreenNodeToCopy(nodeToCopy)!!
    treeViewModel.copySection(node.id, parentId)
    setNodeToCopy(nodeToCopy, null)
}

@Composable
fun FolderPickerDialog(
    tree: List<SectionNode>,
    title: String,
    onDismiss: () -> Unit,
    onSelect: (Int?) -> Unit
) {
    // The browsing position lives inside the dialog. Every time the dialog is opened again, it
    // starts at the root.
    val currentFolder = remember { mutableStateOf<SectionNode?>(null) }
    // Root level until a folder is opened, then that folder's children
    var currentNodes = tree
    if (folderPickerCurrentFolder(currentFolder) != null) {
        currentNodes = folderPickerCurrentFolder(currentFolder)?.children ?: emptyList()
    }
    // The confirm button takes the folder being browsed, not a tapped row. Tapping a row only
    // opens that folder.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { FolderPickerSelectButton(onSelect, currentFolder) },
        dismissButton = { FolderPickerDismissButton(onDismiss) },
        title = { Text(title) },
        text = { FolderPickerDialogContent(tree, currentNodes, currentFolder) }
    )
}

private fun folderPickerCurrentFolder(currentFolder: MutableState<SectionNode?>): SectionNode? =
    currentFolder.value

/**
 * Public setter used by the row clicks and by the back button in the picker content.
 */
fun setFolderPickerCurrentFolder(currentFolder: MutableState<SectionNode?>, node: SectionNode?) {
    currentFolder.value = node
}

// The folder picker's content: the folder list, the back button,
// the select button and the dismiss button.
@Composable
fun FolderPickerDialogContent(
    tree: List<SectionNode>, currentNodes: List<SectionNode>, currentFolder: MutableState<SectionNode?>
) {
    // The 300.dp cap keeps the dialog small. Longer folder lists scroll inside the LazyColumn
    // below.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (folderPickerCurrentFolder(currentFolder) != null) {
            // The lambda reads the current folder when clicked, not when built, so only a new tree
            // needs a new lambda. A top-level folder has no parent, so going back from it sets
            // null, the root.
            val goUp = remember(tree) {
                { setFolderPickerCurrentFolder(currentFolder, findParent(tree, folderPickerCurrentFolder(currentFolder)!!.id)) }
            }
            TextButton(onClick = goUp) {
                Text("← Back to ${if (folderPickerCurrentFolder(currentFolder) == null) "All Files" else "Parent"}")
            }
        } else {
            // At the root there is no back button, only this label and a small gap.
            Text(
                "Current: All Files (Root)",
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.height(8.dp))
        }

        LazyColumn {
            items(currentNodes) { folder ->
                val onClick = remember(folder) { { setFolderPickerCurrentFolder(currentFolder, folder) } }
                // Only nodes whose type is exactly "folder" can be opened. Any other type is drawn
                // at half opacity and ignores clicks.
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
                        // The hint is shown only for type "file". Any other non-folder type is
                        // greyed without explanation.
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
 * Depth-first search for the node whose direct children include targetId. For a tree A containing
 * B containing C, searching for C skips A (its child is B), recurses into A's children and returns
 * B. A top-level target, a missing id or null children give null.
 */
private fun findParent(nodes: List<SectionNode>?, targetId: Int): SectionNode? {
    if (nodes == null) return null
    for (node in nodes) {
        if (node.children?.any { it.id == targetId } == true) return node
        findParent(node.children, targetId)?.let { return it }
    }
    return null
}

@Composable
fun FolderPickerSelectButton(
    onSelect: (Int?) -> Unit, currentFolder: MutableState<SectionNode?>
) {
    // The lambda reads the browsed folder when clicked, so it needs renewing only when onSelect
    // changes. At the root the id is null, which means the top level.
    val select = remember(onSelect) { { onSelect(folderPickerCurrentFolder(currentFolder)?.id) } }
    TextButton(onClick = select) { Text("Move Here") }
}

@Composable
fun FolderPickerDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text("Cancel") }
}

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
    // This row state is remembered per row position, so the menu and dialogs of different rows are
    // independent.
    var expanded by remember { mutableStateOf(false) }
    var showRenameDialog by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf(node.name) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // The count in brackets is item_count, shown as 0 when the server sends null.
    ListItem(headlineContent = { Text(text = "${node.name} (${node.item_count ?: 0})") }, modifier = Modifier.clickable(onClick = onClick), leadingContent = { Icon(Icons.Default.Close, contentDescription = null) }, trailingContent = {
        Row(horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            Box {
                // The icon toggles the menu, while an outside tap only closes it through
                // onDismissRequest.
                IconButton(onClick = { expanded = !expanded }) {
                    Icon(Icons.Default.MoreVert, contentDescription = null)
                }
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    if (onRename != null) {
                        // The draft is reset from the current name each time the dialog opens,
                        // because remember above keeps only the first name. Without this, a cancelled
                        // edit or a rename made elsewhere would reappear as stale text.
                        DropdownMenuItem(leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) }, text = { Text(text = "Rename") }, onClick = { newName = node.name; showRenameDialog = true; expanded = false })
                    }
                    if (onMove != null) {
                        DropdownMenuItem(leadingIcon = { Icon(Icons.Default.DateRange, contentDescription = null) }, text = { Text(text = "Move section") }, onClick = { onMove(); expanded = false })
                    }
                    if (onCopy != null) {
                        DropdownMenuItem(leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) }, text = { Text(text = "Copy section") }, onClick = { onCopy(); expanded = false })
                    }
                    if (onDelete != null) {
                        // Delete doesn't act at once. It opens the confirmation dialog below and
                        // closes the menu.
                        DropdownMenuItem(leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) }, text = { Text(text = "Delete") }, onClick = { showDeleteDialog = true; expanded = false })
                    }
                    if (onMoveUp != null) {
                        DropdownMenuItem(leadingIcon = { Icon(Icons.Default.KeyboardArrowUp, contentDescription = null) }, text = { Text(text = "Move up") }, onClick = { onMoveUp(); expanded = false })
                    }
                    if (onMoveDown != null) {
                        DropdownMenuItem(leadingIcon = { Icon(Icons.Default.KeyboardArrowDown, contentDescription = null) }, text = { Text(text = "Move down") }, onClick = { onMoveDown(); expanded = false })
                    }
                }
            }
        }
    })
    // The dialog also needs onRename to be non-null. If editing rights disappear while it is open,
    // the dialog is removed.
    if (showRenameDialog && onRename != null) {
        // The draft is passed exactly as typed, with no trimming or blank check at this level.
        AlertDialog(onDismissRequest = { showRenameDialog = false }, confirmButton = { Button(onClick = { onRename(newName); showRenameDialog = false }) {
            Text(text = "Save")
        } }, title = { Text(text = "Rename section") }, dismissButton = { TextButton(onClick = { showRenameDialog = false }) {
            Text(text = "Cancel")
        } }, text = { OutlinedTextField(value = newName, onValueChange = { newName = it }, label = { Text(text = "New name") }, singleLine = true) })
    }
    if (showDeleteDialog && onDelete != null) {
        AlertDialog(onDismissRequest = { showDeleteDialog = false }, confirmButton = { Button(onClick = { onDelete(); showDeleteDialog = false }) {
            Text(text = "Delete")
        } }, title = { Text(text = "Delete section") }, dismissButton = { TextButton(onClick = { showDeleteDialog = false }) {
            Text(text = "Cancel")
        } }, text = { Text(text = "Delete '" + node.name + "'?") })
    }
}

// Confirm button of the section rename dialog.
@Composable
fun sectionRenameConfirmButton(
    onRename: (String) -> Unit,
    newName: MutableState<String>,
    showRenameDialog: MutableState<Boolean>
) {
    TextButton(onClick = { confirmSectionRename(onRename, newName, showRenameDialog) }) {
        Text("Rename")
    }
}

/**
 * Passes the draft text to onRename first, then hides the dialog.
 */
private fun confirmSectionRename(
    onRename: (String) -> Unit,
    newName: MutableState<String>,
    showRenameDialog: MutableState<Boolean>
) {
    onRename(newSectionName(newName))
    setShowRenameDialog(showRenameDialog, false)
}

// Dismiss button of the section rename dialog.
@Composable
fun sectionRenameCancelButton(showRenameDialog: MutableState<Boolean>) {
    TextButton(onClick = { setShowRenameDialog(showRenameDialog, false) }) {
        Text("Cancel")
    }
}

// Text of the section delete dialog.
@Composable
fun sectionDeleteConfirmationText(node: SectionNode) {
    Text("Are you sure you want to delete '${node.name}' and all its contents?")
}

// Confirm button of the section delete dialog.
@Composable
fun sectionDeleteConfirmButton(onDelete: () -> Unit, showDeleteDialog: MutableState<Boolean>) {
    // Runs onDelete before hiding the dialog, so the callback fires even if hiding triggers a
    // recomposition.
    TextButton(onClick = {
        onDelete()
        setShowSectionDeleteDialog(showDeleteDialog, false)
    }) {
        Text("Delete")
    }
}

// Dismiss button of the section delete dialog.
@Composable
fun sectionDeleteCancelButton(showDeleteDialog: MutableState<Boolean>) {
    TextButton(onClick = { setShowSectionDeleteDialog(showDeleteDialog, false) }) {
        Text("Cancel")
    }
}

/**
 * canDownload is accepted but plays no part in the row's layout or actions here.
 */
@Composable
fun DocumentItem(
    doc: DocumentResponse,
    baseUrl: String,
    canDownload: Boolean,
    onDelete: (() -> Unit)?
) {
    // Per-row menu and dialog flags, remembered so they survive recomposition of this row.
    val expanded = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Sizes below 0.1 MB are shown in whole kilobytes
    val sizeMb = doc.size_bytes / 1024f / 1024f
    val sizeStr = if (sizeMb < 0.1f) {
        "${doc.size_bytes / 1024} KB"
    } else {
        String.format(Locale.US, "%.1f MB", sizeMb)
    }

    // Without delete rights, onDelete is null and the dialog never shows, even if the flag were
    // set.
    if (isDocumentDeleteDialogShown(showDeleteDialog) && onDelete != null) {
        AlertDialog(
            onDismissRequest = { setShowDocumentDeleteDialog(showDeleteDialog, false) },
            confirmButton = { deleteConfirmButton(onDelete, showDeleteDialog) },
            dismissButton = { cancelDeleteButton(showDeleteDialog) },
            title = { Text("Delete Document?") },
            text = { deleteConfirmationText(doc) }
        )
    }

    // Tapping anywhere on the row downloads and opens the document. The menu icon on the right has
    // its own click.
    ListItem(
        headlineContent = { documentNameText(doc) },
        modifier = Modifier
            .fillMaxWidth()
            .clickable { launchDocumentAction(coroutineScope, context, baseUrl, doc) },
        supportingContent = { documentDetailsText(sizeStr, doc) },
        leadingContent = {
            Icon(Icons.Default.Info, contentDescription = null)
        },
        trailingContent = {
            documentMenuBox(expanded, coroutineScope, context, baseUrl, doc, onDelete, showDeleteDialog)
        }
    )
}

private fun isDocumentMenuExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun setDocumentMenuExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

private fun isDocumentDeleteDialogShown(showDeleteDialog: MutableState<Boolean>): Boolean = showDeleteDialog.value

private fun setShowDocumentDeleteDialog(showDeleteDialog: MutableState<Boolean>, value: Boolean) {
    showDeleteDialog.value = value
}

@Composable
fun deleteConfirmationText(doc: DocumentResponse) {
    Text("Are you sure you want to delete '${doc.display_name}'?")
}

@Composable
fun deleteConfirmButton(onDelete: () -> Unit, showDeleteDialog: MutableState<Boolean>) {
    TextButton(onClick = { onDelete(); showDeleteDialog.value = false }) { Text("Delete") }
}

@Composable
fun cancelDeleteButton(showDeleteDialog: MutableState<Boolean>) {
    TextButton(onClick = { showDeleteDialog.value = false }) { Text("Cancel") }
}

@Composable
fun documentNameText(doc: DocumentResponse) {
    Text(doc.display_name)
}

@Composable
fun documentDetailsText(sizeStr: String, doc: DocumentResponse) {
    // Produces a line such as "50 KB · pdf", using the file_type string from the server.
    Text("$sizeStr · ${doc.file_type}")
}

@Composable
fun documentMenuBox(expanded: MutableState<Boolean>, coroutineScope: CoroutineScope, context: Context,
                    baseUrl: String, doc: DocumentResponse, onDelete: (() -> Unit)?, showDeleteDialog: MutableState<Boolean>) {
    // The Box anchors the dropdown to the menu icon.
    Box {
        IconButton(onClick = { expanded.value = true }) { Icon(Icons.Default.MoreVert, contentDescription = "More") }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            DropdownMenuItem(
                text = { Text("View Version History") },
                onClick = { coroutineScope.launch { runDocumentMenuAction(context, baseUrl, doc) }; expanded.value = false }
            )
            // Every user gets the history entry. The delete entry appears only with delete rights.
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
    // A plain, non-composable wrapper, so the click handler returns at once while the download
    // runs in the coroutine.
    scope.launch { runDocumentClickAction(context, baseUrl, doc) }
}

/**
 * These are one-line accessors around the states. A .value read inside a composable subscribes
 * that composable to later changes.
 */
private fun newFolderName(newFolderNameState: MutableState<String>): String = newFolderNameState.value

private fun setNewFolderName(newFolderNameState: MutableState<String>, value: String) {
    newFolderNameState.value = value
}

private fun selectedSection(currentSectionState: State<SectionNode?>): SectionNode? = currentSectionState.value

private fun setShowCreateFolderDialog(showCreateFolderDialogState: MutableState<Boolean>, value: Boolean) {
    showCreateFolderDialogState.value = value
}

private fun isAdmin(isAdminState: MutableState<Boolean>): Boolean = isAdminState.value

private fun canEditFolders(canEditFoldersState: MutableState<Boolean>): Boolean = canEditFoldersState.value

private fun canUpload(canUploadState: MutableState<Boolean>): Boolean = canUploadState.value

private fun mainScreenCurrentSection(currentSection: State<SectionNode?>): SectionNode? = currentSection.value

private fun mainScreenTree(tree: State<List<SectionNode>>): List<SectionNode> = tree.value

private fun mainScreenIsLoading(isLoading: State<Boolean>): Boolean = isLoading.value

private fun mainScreenDocuments(documents: State<List<DocumentResponse>>): List<DocumentResponse> = documents.value

private fun mainScreenNodeToMove(nodeToMove: MutableState<SectionNode?>): SectionNode? = nodeToMove.value

private fun setMainScreenNodeToMove(nodeToMove: MutableState<SectionNode?>, node: SectionNode?) {
    nodeToMove.value = node
}

private fun mainScreenNodeToCopy(nodeToCopy: MutableState<SectionNode?>): SectionNode? = nodeToCopy.value

private fun setShowRenameDialog(showRenameDialog: MutableState<Boolean>, value: Boolean) {
    showRenameDialog.value = value
}

private fun newSectionName(newName: MutableState<String>): String = newName.value

private fun setShowSectionDeleteDialog(showDeleteDialog: MutableState<Boolean>, value: Boolean) {
    showDeleteDialog.value = value
}

@Composable
fun mainScreenBackLabel() {
    Text("\u2190 Back")
}

@Composable
fun mainScreenDocumentsHeader() {
    Text("Documents", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp))
}

@Composable
fun mainScreenLoadingItem() {
    Text("Loading...", modifier = Modifier.padding(16.dp))
}

@Composable
fun mainScreenEmptyItem() {
    Text("This folder is empty", modifier = Modifier.padding(16.dp))
}

// A folder row: a click opens it; the menu entries are there only for users who may edit folders.
@Composable
fun mainScreenSectionItem(
    node: SectionNode,
    treeViewModel: TreeViewModel,
    canEditFolders: MutableState<Boolean>,
    nodeToMove: MutableState<SectionNode?>,
    nodeToCopy: MutableState<SectionNode?>
) {
    // The permission is read once per composition. All six callbacks are set together or are all
    // null together.
    val edit = canEditFolders.value
    SectionItem(
        node = node,
        onClick = { treeViewModel.loadDocuments(node) },
        onRename = if (edit) { name -> treeViewModel.renameSection(node.id, name) } else null,
        onMove = if (edit) { { setMainScreenNodeToMove(nodeToMove, node) } } else null,
        onCopy = if (edit) { { setNodeToCopy(nodeToCopy, node) } } else null,
        onDelete = if (edit) { { treeViewModel.deleteSection(node.id) } } else null,
        onMoveUp = if (edit) { { treeViewModel.moveSectionUp(node) } } else null,
        onMoveDown = if (edit) MoveSectionDownCallback(treeViewModel, node) else null
    )
}

// Admins and users who may upload may also delete documents.
@Composable
fun mainScreenDocumentItem(
    document: DocumentResponse,
    baseUrl: String,
    treeViewModel: TreeViewModel,
    user: MutableState<UserResponse?>,
    isAdmin: MutableState<Boolean>,
    canEditFolders: MutableState<Boolean>,
    canUpload: MutableState<Boolean>
) {
    DocumentItem(
        doc = document,
        baseUrl = baseUrl,
        canDownload = isAdmin.value || user.value?.can_download == true,
        onDelete = if (isAdmin.value || canUpload.value) DeleteDocumentCallback(treeViewModel, document) else null
    )
}

// The picker's result: a null uri is a cancel. Otherwise the file's name comes from its provider
// and the naming dialog opens with the display name cleared.
fun onUploadPicked(
    context: Context,
    selectedUri: MutableState<Uri?>,
    originalFileName: MutableState<String>,
    uploadDisplayName: MutableState<String>,
    showUploadDialog: MutableState<Boolean>,
    uri: Uri?
) {
    // A cancelled picker leaves any earlier selection and the dialog state untouched.
    if (uri == null) return
    selectedUri.value = uri
    // Takes the first row's DISPLAY_NAME from the provider. A null cursor or an empty result gives
    // "".
    originalFileName.value = context.contentResolver
        .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        .orEmpty()
    // The display name is reset on every pick, so a name typed for an earlier file doesn't carry
    // over.
    uploadDisplayName.value = ""
    showUploadDialog.value = true
}

@Composable
fun uploadConfirmButton(
    coroutineScope: CoroutineScope,
    baseUrl: String,
    context: Context,
    currentSection: State<SectionNode?>,
    treeViewModel: TreeViewModel,
    selectedUri: MutableState<Uri?>,
    showUploadDialog: MutableState<Boolean>,
    originalFileName: MutableState<String>,
    uploadDisplayName: MutableState<String>
) {
    TextButton(onClick = {
        val uri = selectedUri.value ?: return@TextButton
        showUploadDialog.value = false
        coroutineScope.launch(Dispatchers.IO) {
            uploadSelectedFile(baseUrl, context, uri, originalFileName, uploadDisplayName, currentSection, treeViewModel)
        }
    }) { Text("Upload") }
}

@Composable
fun uploadDismissButton(showUploadDialog: MutableState<Boolean>) {
    TextButton(onClick = { showUploadDialog.value = false }) { Text("Cancel") }
}

@Composable
fun uploadDialogText(originalFileName: MutableState<String>, uploadDisplayName: MutableState<String>) {
    Column {
        // Shows the name read from the provider, or nothing after "Selected:" when the provider
        // gave no name.
        Text("Selected: ${originalFileName.value}")
        OutlinedTextField(
            value = uploadDisplayName.value,
            onValueChange = { uploadDisplayName.value = it },
            label = { Text("Display name (optional)") },
            singleLine = true
        )
    }
}

// Downloads the document into the cache folder under its original name and opens it with the
// system's viewer; a failure or a missing viewer is reported in a Toast.
suspend fun runDocumentClickAction(context: Context, baseUrl: String, doc: DocumentResponse) = withContext(Dispatchers.Main) {
    try {
        // The download and the file write run on IO. Only the resulting File returns to the main
        // context for the viewer launch.
        val file = withContext(Dispatchers.IO) {
            val body = RetrofitClient.getApi(baseUrl).downloadDocument(doc.id)
            // The cache file is named after original_name, so a later download with the same name
            // overwrites the earlier copy.
            File(context.cacheDir, doc.original_name).also { file ->
                body.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            }
        }
        // The viewer receives the file's URI as a string built by java.io.File.toURI.
        launchDocumentViewerActivity(context, file.toURI().toString())
    } catch (e: Exception) {
        // Network, file and launch errors all end up in this one toast.
        Toast.makeText(context, "Cannot open document: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

// "View Version History": the uploads in the document's folder with its original file name,
// newest first.
suspend fun runDocumentMenuAction(context: Context, baseUrl: String, doc: DocumentResponse) = withContext(Dispatchers.Main) {
    try {
        // The document's own entry matches its own original_name, so it always appears in the
        // list.
        val versions = RetrofitClient.getApi(baseUrl).getDocuments(doc.section_id)
            .filter { it.original_name == doc.original_name }
            .sortedWith(compareByDescending<DocumentResponse> { it.uploaded_at }.thenByDescending { it.id })
        // Each line reads as the timestamp, two spaces, then the display name.
        val lines = versions.joinToString("\n") { "${it.uploaded_at}  ${it.display_name}" }
        Toast.makeText(context, "Versions of ${doc.original_name}:\n$lines", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

// The top bar's refresh icon: the update check. A newer version on the server is opened with the
// system so it can be fetched. Toasts and the view start on the main thread, whatever scope calls it.
suspend fun checkForUpdate(baseUrl: String, context: Context) = withContext(Dispatchers.Main) {
    try {
        // trimEnd removes all trailing slashes from baseUrl before "/api/app/version" is added, so
        // a base ending in "/" doesn't produce a double slash.
        val latest = RetrofitClient.getApi(baseUrl).getUpdateVersion(baseUrl.trimEnd('/') + "/api/app/version")
        // An equal versionCode counts as up to date. Only a strictly higher code on the server
        // opens the link.
        if (latest.versionCode > BuildConfig.VERSION_CODE) {
            // The URL from the server is opened with ACTION_VIEW. If no app can handle it,
            // startActivity throws and the catch shows "Update check failed".
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(latest.url)))
        } else {
            Toast.makeText(context, "The app is up to date", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Update check failed: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
