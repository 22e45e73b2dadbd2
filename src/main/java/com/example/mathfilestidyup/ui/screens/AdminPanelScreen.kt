/*
 * Shows the admin screen: a top bar with a back button over a list of every user and their five
 * rights. The screen points the shared view model at the given server, and the list loads the
 * users into state it holds itself. Each switch calls the view model's updateUser with a
 * UserUpdate holding only that right, and the user passed back replaces the row's entry. Any error
 * message the view model sets shows as a toast and is cleared, while an exception from the first
 * load shows its own toast.
 */
package com.example.mathfilestidyup.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.mathfilestidyup.api.User
import com.example.mathfilestidyup.api.UserUpdate
import com.example.mathfilestidyup.ui.viewmodel.TreeViewModel

/**
 * TopAppBar is marked experimental in Material 3, so calling it needs this opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminPanelScreen(treeViewModel: TreeViewModel, baseUrl: String, onBack: () -> Unit) {
    // The "admin" route creates this view model without init, so it gets its server here first.
    LaunchedEffect(baseUrl) { treeViewModel.init(baseUrl) }
    // The content padding from the scaffold keeps the list below the top bar; without it the first
    // rows would sit under the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Admin Panel") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) { UserRightsList(treeViewModel) }
    }
}

// Every user with a switch per right; a switch sends only its own field, and the row then shows
// the user that the server saved. Errors show as the main screen shows them.
@Composable
fun UserRightsList(treeViewModel: TreeViewModel) {
    // Read here during composition, because the toasts below run inside coroutines, where
    // composition locals cannot be read.
    val context = LocalContext.current
    // Remembered, so it lives only while this list stays in composition; it is empty, and shows no
    // rows, until the load below completes.
    val users = remember { mutableStateListOf<User>() }
    val errorMessage by treeViewModel.errorMessage.collectAsState()
    // Keyed on the message, so the effect restarts and shows one toast each time the message
    // changes; a null message shows nothing.
    LaunchedEffect(errorMessage) {
        errorMessage?.let {
            Toast.makeText(context, "Error: $it", Toast.LENGTH_LONG).show()
            treeViewModel.clearError()
        }
    }
    // Keyed on Unit, so the load runs once each time the list enters composition; if it throws,
    // the list stays empty, and an exception without a message prints as "Error: null".
    LaunchedEffect(Unit) {
        try {
            users.addAll(treeViewModel.getUsers())
        } catch (e: Exception) {
            Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
    LazyColumn {
        items(users.size) { index ->
            val user = users[index]
            // The switches are controlled by the stored user, so a tap does not move one by
            // itself; it moves only when this callback writes the saved user into this row's slot.
            val onSaved: (User) -> Unit = { users[index] = it }
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(user.username, style = MaterialTheme.typography.titleMedium)
                // For example, turning Upload on for user 7 calls updateUser(7,
                // UserUpdate(can_upload = true), onSaved), leaving the other four fields null.
                RightSwitch(user, "Admin", user.is_admin) { treeViewModel.updateUser(user.id, UserUpdate(is_admin = it), onSaved) }
                RightSwitch(user, "View", user.can_view) { treeViewModel.updateUser(user.id, UserUpdate(can_view = it), onSaved) }
                RightSwitch(user, "Download", user.can_download) { treeViewModel.updateUser(user.id, UserUpdate(can_download = it), onSaved) }
                RightSwitch(user, "Upload", user.can_upload) { treeViewModel.updateUser(user.id, UserUpdate(can_upload = it), onSaved) }
                RightSwitch(user, "Edit folders", user.can_edit_folders) { treeViewModel.updateUser(user.id, UserUpdate(can_edit_folders = it), onSaved) }
            }
        }
    }
}

/**
 * The semantics description joins the username and the label, for example "<username> Upload", so
 * each of a user's five switches can be told apart.
 */
@Composable
private fun RightSwitch(user: User, label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the label all the width the switch leaves, which pushes the switch to the
        // row's end.
        Text(label, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            modifier = Modifier.semantics { contentDescription = "${user.username} $label" }
        )
    }
}
