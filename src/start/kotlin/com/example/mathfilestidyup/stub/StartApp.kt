/*
 * The start command (README): starts the stand-in files server (stubs/) with its data under
 * target/, then MainActivity under Robolectric against it; prints the texts of the first screen
 * and writes a PNG of it to target/start-screen.png. Not a test: the test command does not run it.
 */
package com.example.mathfilestidyup.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.mathfilestidyup.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes Robolectric really render views, so drawing the window into a bitmap
 * yields its pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        // The matcher accepts every node, and the unmerged tree keeps each text on its own node
        // instead of joined under a merged parent.
        rule.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .forEach { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                // Field contents are printed in brackets to tell them apart from labels.
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
            }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing runs on the UI thread into a bitmap of the window's measured size.
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start-screen.png")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Port 0 lets the system choose a free port; server.url carries the chosen one.
            val server = FilesServer(0, File("target/start-data"))
            // Set before JUnitCore runs the class, because the rule only launches the activity
            // inside that run.
            System.setProperty("mathfiles.baseUrl", server.url)
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            server.stop()
            // The exit code is 0 only when the run had no failures.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
