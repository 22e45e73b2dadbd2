/*
 * Base class for the app's Robolectric tests. Each test gets its own FilesServer and an empty
 * compose rule that sees whatever activity start() launches. The API helpers use runBlocking to
 * set up accounts, folders and documents directly on the server. The UI helpers poll the compose
 * tree, toasts or started activities for up to ten seconds before acting or asserting.
 */
package com.example.mathfilestidyup

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.mathfilestidyup.api.AppVersion
import com.example.mathfilestidyup.api.MathFilesApi
import com.example.mathfilestidyup.api.RetrofitClient
import com.example.mathfilestidyup.api.TokenManager
import com.example.mathfilestidyup.stub.FilesServer
import com.example.mathfilestidyup.api.CreateSectionRequest
import com.example.mathfilestidyup.api.SectionNode
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

// The stub server for one test, with the app pointed at it.
class StubServer(private val version: AppVersion? = null) : ExternalResource() {
    /**
     * Deleted in after(), so the server's data lives for one test only.
     */
    private val folder = TemporaryFolder()
    lateinit var server: FilesServer

    override fun before() {
        folder.create()
        server = FilesServer(0, folder.root, version)
        System.setProperty("mathfiles.baseUrl", server.url)
    }

    override fun after() {
        server.stop()
        folder.delete()
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest(version: AppVersion? = null) {
    /**
     * Order 0 makes this the outer rule, so the server is up before the compose rule starts and
     * stops only after that rule ends.
     */
    @get:Rule(order = 0)
    val stub = StubServer(version)

    @get:Rule(order = 1)
    val ui = createEmptyComposeRule()

    // FileProvider keeps the roots it first read in a static map, which outlives one test's folders.
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    // A switch found by its description, scrolled into view first.
    fun toggle(description: String) {
        // Waits for the switch to exist, since the screen holding it may still be loading.
        until { iconShown(description) }
        ui.onNodeWithContentDescription(description).performScrollTo().performClick()
    }

    val context: Context get() = ApplicationProvider.getApplicationContext()
    val url get() = stub.server.url

    /**
     * Unlike signIn, an error from the server is thrown to the test.
     */
    fun register(name: String, password: String = "secret") = runBlocking { RetrofitClient.getApi(url).register(name, password) }

    // Registers the account when it is new and stores its sign-in as a login does; the first account is admin.
    fun signIn(name: String, password: String = "secret"): MathFilesApi = runBlocking {
        val api = RetrofitClient.getApi(url)
        // A failed registration, such as for a name that already exists, is ignored; the login
        // after it still has to succeed.
        runCatching { api.register(name, password) }
        // Saved through the app's own TokenManager, so the next start() opens already signed in as
        // this user.
        TokenManager(context).saveToken(api.login(name, password).access_token)
        api
    }

    // The folders by name, at every depth.
    fun folders(api: MathFilesApi): Map<String, SectionNode> = runBlocking { flatten(api.getSections().tree) }

    /**
     * The children's entries are added after the top level, so on a duplicate name the later,
     * deeper folder wins.
     */
    private fun flatten(nodes: List<SectionNode>): Map<String, SectionNode> =
        nodes.associateBy { it.name } + nodes.flatMap { flatten(it.children.orEmpty()).toList() }

    /**
     * Returns the id the server gave the new folder; a parent or a name that cannot be found by
     * name throws from getValue.
     */
    fun folder(api: MathFilesApi, name: String, parent: String? = null): Int {
        runBlocking { api.createSection(CreateSectionRequest(name, parent?.let { folders(api).getValue(it).id })) }
        return folders(api).getValue(name).id
    }

    fun upload(api: MathFilesApi, name: String, sectionId: Int? = null, bytes: ByteArray = "hello".toByteArray()) =
        runBlocking {
            val file = MultipartBody.Part.createFormData("file", name, bytes.toRequestBody("text/plain".toMediaType()))
            // The section id is sent as a text part only when given, and the last part is always
            // null here.
            api.uploadDocument(file, name.toRequestBody(), sectionId?.toString()?.toRequestBody(), null)
        }

    // The menu button of a row that has no label of its own.
    fun openMenu(row: String) {
        waitFor(row)
        // Exactly one clickable node may have the row's text above it, or onNode fails.
        ui.onNode(hasClickAction() and hasAnyAncestor(hasText(row))).performClick()
    }

    fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Throws once the condition is still false after 10 000 ms, which fails the test.
     */
    fun until(condition: () -> Boolean) = ui.waitUntil(10_000, condition)

    // Idles the main looper too, for what lands there without changing the screen (toasts, started activities).
    fun idleUntil(condition: () -> Boolean) = until {
        ui.waitForIdle()
        condition()
    }

    fun waitFor(text: String, substring: Boolean = false) =
        until { ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitGone(text: String) = until { ui.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    fun click(text: String) {
        waitFor(text)
        ui.onNodeWithText(text).performClick()
    }

    fun clickIcon(description: String, index: Int = 0) {
        // With index 1, for example, it waits until at least two nodes carry the description.
        until { ui.onAllNodesWithContentDescription(description).fetchSemanticsNodes().size > index }
        ui.onAllNodesWithContentDescription(description)[index].performClick()
    }

    // Gives answers from the server the time to land before a check that something stays hidden.
    fun settle() = repeat(10) {
        // Ten passes of 50 ms, so at least half a second, with the UI idled after each pass.
        Thread.sleep(50)
        ui.waitForIdle()
    }

    fun shown(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    fun iconShown(description: String) = ui.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    fun waitToast(part: String): String {
        // Matches on part of the text but returns the whole of it, so callers can assert the exact
        // message.
        idleUntil { ShadowToast.getTextOfLatestToast()?.contains(part) == true }
        return ShadowToast.getTextOfLatestToast()
    }
}
