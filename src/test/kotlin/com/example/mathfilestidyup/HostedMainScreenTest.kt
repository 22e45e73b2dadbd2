/*
 * Tests MainScreen composed directly into a plain ComponentActivity, with the click callbacks
 * recording ids into `viewed`. Most tests first evaluate `api` to sign the admin in before
 * `host()` builds the screen. `countingProxy` sits between the screen and the stub to count
 * requests for the signed-in user. `close()` tears the activity down after each test.
 */
package com.example.mathfilestidyup

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.mathfilestidyup.api.UserUpdate
import com.example.mathfilestidyup.ui.screens.MainScreen
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The second MainScreen, hosted by a caller in a plain activity's content; its rows of admin
// buttons need a wide screen to leave room for the names, and a portrait one: in landscape
// Robolectric never settles the layout of a dialog's window.
@Config(qualifiers = "w700dp-h1000dp")
class HostedMainScreenTest : AppTest() {
    private val api by lazy { signIn("admin") }
    /**
     * Ids handed to the screen's two callbacks, kept in click order.
     */
    private val viewed = mutableListOf<Long>()

    /**
     * One controller per test: `host()` sets it up and `close()` destroys that same one.
     */
    private val host = Robolectric.buildActivity(ComponentActivity::class.java)

    private fun host(baseUrl: String = url): ComponentActivity = host.setup().get().apply {
        // Both trailing callbacks append the id they receive. The first test shows a folder click
        // delivering the folder's id and a document click the document's id.
        setContent { MainScreen(1L, baseUrl, this, {}, { viewed += it }, { viewed += it }) }
    }

    // Hands the screen's GETs on to the stub, counting the asks for the signed-in user.
    private fun countingProxy(meCalls: AtomicInteger) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            if (ex.requestURI.path == "/api/auth/me") meCalls.incrementAndGet()
            // Appends the path and query to the stub's address. The copied Authorization header
            // means the stub sees the same user.
            val answer = URL(url + ex.requestURI).openConnection() as HttpURLConnection
            answer.setRequestProperty("Authorization", ex.requestHeaders.getFirst("Authorization"))
            val body = answer.inputStream.readBytes()
            ex.responseHeaders.add("Content-Type", answer.contentType)
            ex.sendResponseHeaders(answer.responseCode, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        // Port 0 lets the OS choose a free port, which the test reads back from `address.port`.
        start()
    }

    // Ends the screen, whose effects would otherwise run on into the next test.
    @After
    fun close() {
        // Runs the lifecycle down in order: pause, stop, then destroy.
        host.pause().stop().destroy()
    }

    private fun clickInDialog(text: String) {
        // Matches only text inside a dialog, so a main-screen row with the same name (such as the
        // folder B) is not clicked instead.
        until { ui.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        ui.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    }

    // The screen has read the signed-in admin's rights once uploading is enabled.
    private fun waitForRights() =
        until { runCatching { ui.onNodeWithText("Upload File").assertIsEnabled() }.isSuccess }

    /**
     * Names of the named folder's direct children, or an empty list when it has none.
     */
    private fun childrenOf(name: String) = folders(api).getValue(name).children.orEmpty().map { it.name }

    @Test
    fun listsFoldersAndDocumentsAndHandsOnTheirIds() {
        val folderId = folder(api, "Algebra")
        val doc = upload(api, "a.pdf")
        host()
        waitForRights()
        click("Algebra")
        click("a.pdf")
        until { viewed.size == 2 }
        // The folder's Int id is widened to Long to compare with what the callbacks gave.
        assertEquals(listOf(folderId.toLong(), doc.id.toLong()), viewed)
    }

    @Test
    fun readsRightsOnceHoweverOftenItRecomposes() {
        api
        val meCalls = AtomicInteger()
        val proxy = countingProxy(meCalls)
        host("http://127.0.0.1:${proxy.address.port}")
        waitForRights()
        // The count is taken once the rights are read. Opening and cancelling a dialog recomposes
        // the screen, and the count must stay the same.
        val asked = meCalls.get()
        click("Add New Folder")
        click("Cancel")
        settle()
        proxy.stop(0)
        assertEquals(asked, meCalls.get())
    }

    @Test
    fun createFolder() {
        api
        host()
        waitForRights()
        click("Add New Folder")
        ui.onNodeWithText("Folder name").performTextInput("Rings")
        click("Create")
        waitFor("Rings")
    }

    @Test
    fun copyAndMoveFolderThroughPicker() {
        folder(api, "A")
        folder(api, "B")
        host()
        waitFor("B")
        // Index 0 is the first Copy icon, that of A, so B ends with child A. The move then adds a
        // second A and removes it from the root.
        clickIcon("Copy", 0)
        clickInDialog("B")
        click("Move Here")
        until { childrenOf("B") == listOf("A") }
        clickIcon("Move", 0)
        clickInDialog("B")
        click("Move Here")
        waitGone("A")
        assertEquals(listOf("A", "A"), childrenOf("B"))
    }

    // The documents of a folder on the server, each with its bytes.
    private fun contents(sectionId: Int?) =
        runBlocking { api.getDocuments(sectionId).map { it.original_name to api.downloadDocument(it.id).string() } }

    @Test
    fun copyAndMoveDocumentThroughPicker() {
        val folderId = folder(api, "Analysis")
        upload(api, "a.pdf", bytes = "AAA".toByteArray())
        upload(api, "b.pdf", bytes = "BBB".toByteArray())
        host()
        waitFor("b.pdf")
        // Index 1 is a.pdf, as the dialog title checked next shows. Index 2 below is b.pdf.
        clickIcon("Copy", 1)
        waitFor("Copy 'a.pdf' To...")
        clickInDialog("Analysis")
        click("Move Here")
        until { contents(folderId).size == 1 }
        clickIcon("Move", 2)
        clickInDialog("Analysis")
        click("Move Here")
        waitGone("b.pdf")
        // The copy leaves a.pdf at the root with its bytes, while the move takes b.pdf out of the
        // root.
        assertEquals(listOf("a.pdf" to "AAA"), contents(null))
        assertEquals(listOf("a.pdf" to "AAA", "b.pdf" to "BBB"), contents(folderId))
    }

    @Test
    fun permissionsDialogChangesUsersRight() {
        folder(api, "Algebra")
        register("bob")
        host()
        clickIcon("Permissions")
        waitFor("Permissions: Algebra")
        toggle("bob Upload")
        // Waits for the switch to show on, then confirms on the server that bob gained the upload
        // right.
        until { runCatching { ui.onNodeWithContentDescription("bob Upload").assertIsOn() }.isSuccess }
        assertTrue(runBlocking { api.getUsers() }.first { it.username == "bob" }.can_upload)
    }

    @Test
    fun renameAndDeleteDocument() {
        upload(api, "a.pdf")
        host()
        clickIcon("Rename")
        ui.onNodeWithText("Name").performTextReplacement("Notes")
        click("Save")
        waitFor("Notes")
        clickIcon("Delete")
        waitFor("Delete 'Notes'?")
        click("Delete")
        waitGone("Notes")
        assertTrue(runBlocking { api.getDocuments() }.isEmpty())
    }

    // Picks a file and uploads it through the screen's dialog, as the signed-in user.
    private fun uploadThroughPicker() {
        // The activity is needed so the picked file can be handed to the screen.
        val activity = host()
        waitForRights()
        click("Upload File")
        PickedFiles.pick(activity, "b.pdf", "application/pdf", 100)
        click("Upload")
        waitFor("b.pdf")
    }

    @Test
    fun adminUploads() {
        api
        uploadThroughPicker()
    }

    @Test
    fun userWithUploadRightUploads() {
        api
        register("bob")
        // The admin grants bob the upload right before bob signs in, so the screen runs as bob
        // with that right.
        runBlocking { api.updateUser(api.getUsers().first { it.username == "bob" }.id, UserUpdate(can_upload = true)) }
        signIn("bob")
        uploadThroughPicker()
    }

    @Test
    fun viewLogoStartsViewerOnPlaceholder() {
        api
        host()
        clickIcon("View Logo")
        var intent: Intent? = null
        // Each read takes the next started activity if there is one, so this polls until the
        // viewer's start is caught.
        idleUntil { intent = shadowOf(context as Application).nextStartedActivity; intent != null }
        assertEquals("image/jpeg", intent!!.type)
        val bytes = context.contentResolver.openInputStream(intent!!.data!!)!!.readBytes()
        // The served bytes start with the JPEG start-of-image marker, matching the intent's
        // image/jpeg type.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), bytes.copyOf(2))
    }
}
