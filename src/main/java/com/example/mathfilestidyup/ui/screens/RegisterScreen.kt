/*
 * Shows the same form as sign-in but creates an account instead. On success it tells the user with
 * a toast and returns to the login screen through onBack.
 */
package com.example.mathfilestidyup.ui.screens

import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import com.example.mathfilestidyup.ui.viewmodel.AuthViewModel

@Composable
fun RegisterScreen(authViewModel: AuthViewModel, baseUrl: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val success by authViewModel.success.collectAsState()
    // Reruns whenever success changes; the context is taken from composition because a toast needs
    // one.
    LaunchedEffect(success) {
        if (success) {
            Toast.makeText(context, "Account created, please log in", Toast.LENGTH_LONG).show()
            onBack()
        }
    }
    AuthForm("Create account", "Register", authViewModel, { username, password ->
        authViewModel.register(baseUrl, username, password)
    }) {
        TextButton(onClick = onBack) { Text("Back to Login") }
    }
}
