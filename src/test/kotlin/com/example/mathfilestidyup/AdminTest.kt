/*
 * Checks the admin features end to end against a fresh FilesServer for each test. It covers the
 * panel listing every user with their rights, and how granting or removing the upload right
 * changes what that user sees. It also checks that non-admins get no settings and covers the three
 * outcomes of the update check. Accounts are made through the API, and signIn switches the stored
 * sign-in before each start.
 */
package com.example.mathfilestidyup

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onNodeWithContentDescription
import com.example.mathfilestidyup.api.AppVersion
import com.example.mathfilestidyup.stub.FilesServer
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AdminTest : AppTest() {
    private fun openPanel() {
        clickIcon("Settings")
        waitFor("Admin Panel")
        waitFor("bob")
    }

    /**
     * The scenario closes afterwards. The check is retried inside until because the assertion
     * throws while the switch still shows its old state.
     */
    private fun toggleUpload(on: Boolean) = start().use {
        openPanel()
        toggle("bob Upload")
        until {
            runCatching { ui.onNodeWithContentDescription("bob Upload").apply { if (on) assertIsOn() else assertIsOff() } }.isSuccess
        }
    }

    @Test
    fun adminOpensPanelWithEveryUserAndRightsAndGoesBack() {
        signIn("admin")
        register("bob")
        start()
        openPanel()
        assertTrue(shown("admin"))
        ui.onNodeWithContentDescription("admin Edit folders").assertIsOn()
        ui.onNodeWithContentDescription("bob View").assertIsOn()
        ui.onNodeWithContentDescription("bob Upload").assertIsOff()
        clickIcon("Back")
        waitFor("Math Files Tidy Up")
    }

    @Test
    fun grantingUploadShowsPlusButtonAndTakingItAwayHidesIt() {
        signIn("admin")
        register("bob")
        toggleUpload(true)
        signIn("bob")
        // The second account's token is now stored, so this start opens as that user, and the
        // Upload icon must appear within until's wait.
        start().use { until { iconShown("Upload") } }
        signIn("admin")
        toggleUpload(false)
        signIn("bob")
        start().use {
            waitFor("Math Files Tidy Up")
            settle()
            assertFalse(iconShown("Upload"))
        }
    }

    @Test
    fun userWhoIsNotAdminSeesNoSettings() {
        // Signing in admin first makes the next account the second one, so it is not admin.
        signIn("admin")
        signIn("bob")
        start()
        waitFor("Math Files Tidy Up")
        settle()
        assertFalse(iconShown("Settings"))
    }

    @Test
    fun updateCheckOpensNewerVersionOrSaysUpToDateOrShowsError() {
        val newer = AppVersion(BuildConfig.VERSION_CODE + 1, "2.0", "https://downloads.example/app-2.0.apk")
        // Three servers in turn: one offering a version code one above the app's, one with the
        // same code, and one with no version, which the update check meets as a 404.
        for (version in listOf(newer, AppVersion(BuildConfig.VERSION_CODE, "1.7", "x"), null)) {
            stub.server.stop()
            // A new folder means no accounts, so admin is again the first one; StubServer's
            // after() stops whichever server is left.
            stub.server = FilesServer(0, createTempDirectory().toFile(), version)
            System.setProperty("mathfiles.baseUrl", url)
            signIn("admin")
            start().use {
                clickIcon("Reset")
                when (version) {
                    newer -> {
                        var intent: Intent? = null
                        idleUntil { intent = shadowOf(context as Application).nextStartedActivity; intent != null }
                        assertEquals(Intent.ACTION_VIEW, intent!!.action)
                        assertEquals(newer.url, intent!!.dataString)
                    }
                    null -> assertTrue(waitToast("failed").contains("404"))
                    else -> assertEquals("The app is up to date", waitToast("up to date"))
                }
            }
        }
    }
}
