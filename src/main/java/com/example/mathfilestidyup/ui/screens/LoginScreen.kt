/*
 * Shows the sign-in form and leaves the screen once the shared AuthViewModel reports success.
 * LoginScreen supplies the title, the submit action and a link to registration. AuthForm holds the
 * typed fields and mirrors the view model's loading and error flows. Pressing the button hands
 * both fields to the view model, whose success flow then drives navigation.
 */
package com.example.mathfilestidyup.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.mathfilestidyup.ui.viewmodel.AuthViewModel

@Composable
fun LoginScreen(
    authViewModel: AuthViewModel,
    onLoginSuccess: () -> Unit,
    onNavigateToRegister: () -> Unit,
    baseUrl: String
) {
    val success by authViewModel.success.collectAsState()
    // Keyed on success, so the effect reruns each time that flow changes. The first composition
    // sees false and does nothing; only a change to true calls onLoginSuccess.
    LaunchedEffect(success) {
        if (success) onLoginSuccess()
    }
    AuthForm("Sign in", "Login", authViewModel, { username, password ->
        authViewModel.login(baseUrl, username, password)
    }) {
        TextButton(onClick = onNavigateToRegister) { Text("Register") }
    }
}

// The username and password form of the login and register screens, with the error when there is one.
@Composable
fun AuthForm(
    title: String,
    submitLabel: String,
    authViewModel: AuthViewModel,
    onSubmit: (String, String) -> Unit,
    footer: @Composable () -> Unit
) {
    val isLoading by authViewModel.isLoading.collectAsState()
    val error by authViewModel.error.collectAsState()
    // rememberSaveable keeps the typed text across recomposition and across recreation of the
    // activity, such as a rotation.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("Username") },
            singleLine = true
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        // Shown only while the view model holds an error, which every new submit clears before its
        // request starts.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Disabled while a request runs, so a second tap cannot start another login or
        // registration before the first one answers.
        Button(onClick = { onSubmit(username, password) }, enabled = !isLoading) { Text(submitLabel) }
        footer()
    }
}
