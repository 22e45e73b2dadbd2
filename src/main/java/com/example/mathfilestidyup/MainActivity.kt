/*
 * Builds the app's single Compose screen tree and routes between the login, register, main and
 * admin screens. A TokenManager feeds a ViewModelFactory that creates the auth and main view
 * models. The main view model's login state is collected first: while it is null nothing is drawn.
 * Once it is known, it picks the NavHost start screen. Every screen gets the same server base URL
 * and navigation callbacks that wrap the NavController.
 */
package com.example.mathfilestidyup

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.mathfilestidyup.api.TokenManager
import com.example.mathfilestidyup.theme.MathFilesTidyUpTheme
import com.example.mathfilestidyup.ui.screens.AdminPanelScreen
import com.example.mathfilestidyup.ui.screens.LoginScreen
import com.example.mathfilestidyup.ui.screens.MainScreen
import com.example.mathfilestidyup.ui.screens.RegisterScreen
import com.example.mathfilestidyup.ui.viewmodel.AuthViewModel
import com.example.mathfilestidyup.ui.viewmodel.MainViewModel
import com.example.mathfilestidyup.ui.viewmodel.TreeViewModel
import com.example.mathfilestidyup.ui.viewmodel.ViewModelFactory

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inicjalizacja zależności (prostej)
        val tokenManager = TokenManager(this)
        // One TokenManager, created with this activity as context, backs every view model built
        // through this factory.
        val viewModelFactory = ViewModelFactory(tokenManager)

        enableEdgeToEdge()

        setContent {
            MathFilesTidyUpTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // Requested outside the NavHost, so it is scoped to the activity and shared
                    // across all destinations.
                    val mainViewModel: MainViewModel = viewModel(factory = viewModelFactory)
                    // Null means the login state is not resolved yet. True or false then chooses
                    // the start destination.
                    val isLoggedIn by mainViewModel.isLoggedIn().collectAsState()

                    // Adres bazowy serwera używany w aplikacji
                    val finalBaseUrl = System.getProperty("mathfiles.baseUrl", "https://files-server.example")

                    // Stan logowania jeszcze nieznany - nic nie wyświetlamy
                    if (isLoggedIn == null) return@Surface

                    val navController = rememberNavController()
                    // For example, a restored session (true) opens "main" directly. False opens
                    // "login".
                    val startDestination = if (isLoggedIn == true) "main" else "login"

                    // Proste nawigowanie bez Screen sealed class
                    NavHost(navController = navController, startDestination = startDestination) {
                        composable("login") {
                            // Inside a destination, viewModel() is scoped to that back stack
                            // entry, so login and register each get their own AuthViewModel
                            // instance.
                            val authViewModel: AuthViewModel = viewModel(factory = viewModelFactory)
                            // Popping "login" inclusively removes it from the back stack, so back
                            // on main does not return to login. remember keeps the same lambda
                            // across recompositions.
                            val onLoginSuccess = remember(navController) { { navController.navigate("main") { popUpTo("login") { inclusive = true } } } }
                            val onNavigateToRegister = remember(navController) { { navController.navigate("register") } }
                            LoginScreen(authViewModel, onLoginSuccess, onNavigateToRegister, finalBaseUrl)
                        }
                        composable("register") {
                            val authViewModel: AuthViewModel = viewModel(factory = viewModelFactory)
                            // Register is reached only from login, so popping returns there.
                            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
                            RegisterScreen(authViewModel, finalBaseUrl, onBack)
                        }
                        composable("main") {
                            // Logout only calls the view model here and does not navigate. Its
                            // effect comes through the isLoggedIn state collected above.
                            val onLogout: () -> Unit = remember(mainViewModel) { { mainViewModel.logout() } }
                            val onAdminClick = remember(navController) { { navController.navigate("admin") } }
                            MainScreen(
                                baseUrl = finalBaseUrl,
                                onLogout = onLogout,
                                onNavigateToAdmin = onAdminClick
                            )
                        }
                        composable("admin") {
                            // Created with the default factory, without the TokenManager that the
                            // other view models receive.
                            val treeViewModel: TreeViewModel = viewModel()
                            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
                            AdminPanelScreen(treeViewModel, finalBaseUrl, onBack)
                        }
                    }
                }
            }
        }
    }
}
