/*
 * Drives the sign-in, registration and logout screens against the server. A second `start()` after
 * `use` closes the first checks whether the sign-in survives a restart.
 */
package com.example.mathfilestidyup

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {
    /**
     * Waits for the form, then replaces both fields, so a retry overwrites the earlier input.
     */
    private fun fill(name: String, password: String) {
        waitFor("Password")
        ui.onNodeWithText("Username").performTextReplacement(name)
        ui.onNodeWithText("Password").performTextReplacement(password)
    }

    @Test
    fun firstStartShowsLoginForm() {
        start()
        waitFor("Sign in")
        assertTrue(shown("Login") && shown("Register"))
    }

    @Test
    fun loginKeepsSignInAndWrongPasswordShowsServerError() {
        register("ann", "right")
        start().use {
            fill("ann", "wrong")
            click("Login")
            waitFor("Incorrect username or password")
            assertTrue(shown("Sign in"))
            fill("ann", "right")
            click("Login")
            waitFor("Math Files Tidy Up")
        }
        // The restart goes straight to the main screen, so the login was kept.
        start().use { waitFor("Math Files Tidy Up") }
    }

    @Test
    fun registerReturnsToLoginAndTakenNameShowsError() {
        register("taken")
        start()
        click("Register")
        waitFor("Create account")
        fill("taken", "pw")
        click("Register")
        waitFor("Username already registered")
        fill("bob", "pw")
        click("Register")
        // Success shows a toast and returns to the login form rather than signing in.
        waitToast("Account created")
        waitFor("Sign in")
        fill("bob", "pw")
        click("Login")
        waitFor("Math Files Tidy Up")
    }

    @Test
    fun logoutReturnsToLoginEachTime() {
        register("cy", "pw")
        start().use {
            repeat(2) {
                fill("cy", "pw")
                click("Login")
                waitFor("Math Files Tidy Up")
                clickIcon("Logout")
                waitFor("Sign in")
            }
        }
        // After logging out, a restart shows the login form.
        start().use { waitFor("Sign in") }
    }
}
