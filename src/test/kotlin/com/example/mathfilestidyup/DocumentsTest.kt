/*
 * Exercises documents through the running app: uploads, opening a document in a viewer, the
 * version history, deleting, and what a user without upload rights sees. PickedFiles answers the
 * app's file picker with a content URI that it serves itself. The server's own document list
 * confirms what the screen shows.
 */
package com.example.mathfilestidyup

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

// A content provider that serves the files a test picks, with their names and MIME types.
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * One row holding only the display name, taken from the last path segment; the app sees it as
     * the picked file's name.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Null when the test gave no MIME type or the name is unknown.
     */
    override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Each open writes the bytes to a new temporary file and returns it read-only; an unknown
        // name throws from getValue.
        val file = File.createTempFile("picked", null).apply { writeBytes(files.getValue(uri.lastPathSegment!!).second) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0

    companion object {
        /**
         * Lives in the companion, so entries stay for the rest of the run.
         */
        val files = mutableMapOf<String, Pair<String?, ByteArray>>()

        // Answers the activity's pending picker with a file of this provider.
        fun pick(activity: Activity, name: String, mime: String?, size: Int) {
            Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
            files[name] = mime to ByteArray(size) { 'x'.code.toByte() }
            // Takes the intent the app last started for a result, so this must follow the click
            // that opened the picker.
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/$name")))
        }
    }
}

class DocumentsTest : AppTest() {

    /**
     * Lazy, so the admin account is registered and signed in on first use; tests touch api before
     * start() so the activity opens signed in.
     */
    private val api by lazy { signIn("admin") }

    private fun pickAndUpload(scenario: ActivityScenario<MainActivity>, name: String, mime: String?, size: Int) {
        clickIcon("Upload")
        scenario.onActivity { PickedFiles.pick(it, name, mime, size) }
        waitFor("Selected: $name")
        click("Upload")
    }

    private fun documents() = runBlocking { api.getDocuments() }

    @Test
    fun uploadListsDocumentAndRefusesEmptyFile() {
        api
        val scenario = start()
        pickAndUpload(scenario, "notes.txt", "text/plain", 2048)
        waitFor("notes.txt")
        // 2048 bytes shows as 2 KB, beside the extension.
        waitFor("2 KB · txt")
        // The empty file is refused with a toast and never reaches the server, as the document
        // list below confirms.
        pickAndUpload(scenario, "empty.txt", "text/plain", 0)
        assertEquals("Cannot read file or file is empty", waitToast("empty"))
        assertEquals(listOf("notes.txt"), documents().map { it.original_name })
    }

    @Test
    fun uploadNamesExtensionAndSizeRules() {
        api
        val scenario = start()
        // A name without an extension takes one from the MIME type: 51 200 bytes of PDF become
        // report.pdf at 50 KB, and an unknown type gives .bin.
        pickAndUpload(scenario, "report", "application/pdf", 51_200)
        waitFor("report.pdf")
        waitFor("50 KB · pdf")
        // 1 572 864 bytes is 1.5 × 1024 × 1024, hence 1.5 MB.
        pickAndUpload(scenario, "data", "application/x-no-such-type", 1_572_864)
        waitFor("data.bin")
        waitFor("1.5 MB · bin")
        // A name with an extension keeps it whatever the MIME type, and 10 bytes round down to 0
        // KB.
        pickAndUpload(scenario, "photo.png", "text/plain", 10)
        waitFor("photo.png")
        waitFor("0 KB · png")
    }

    @Test
    fun openDownloadsAndStartsViewerThroughFileProvider() {
        upload(api, "a.txt", bytes = "hello".toByteArray())
        start()
        click("a.txt")
        val app = context as Application
        var intent: Intent? = null
        idleUntil { intent = shadowOf(app).nextStartedActivity; intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("com.example.mathfilestidyup.fileprovider", intent!!.data!!.authority)
        // Reading the provider's URI gives back the uploaded bytes, so the file was downloaded
        // before the viewer started.
        assertArrayEquals("hello".toByteArray(), context.contentResolver.openInputStream(intent!!.data!!)!!.readBytes())
    }

    @Test
    fun versionHistoryShowsBothUploadsNewestFirst() {
        upload(api, "a.txt")
        // The pause gives the two uploads different times.
        Thread.sleep(5)
        upload(api, "a.txt")
        val (older, newer) = documents()
        start()
        clickIcon("More")
        click("View Version History")
        val text = waitToast("Versions")
        // The newer upload's time must appear before the older one's in the toast.
        assertTrue(text, text.indexOf(newer.uploaded_at) in 0 until text.indexOf(older.uploaded_at))
    }

    @Test
    fun deleteDocumentAfterConfirmation() {
        upload(api, "a.txt")
        start()
        clickIcon("More")
        click("Delete")
        waitFor("Delete Document?")
        // The first Delete opened the confirmation; this one confirms it.
        click("Delete")
        waitGone("a.txt")
        assertTrue(documents().isEmpty())
    }

    @Test
    fun userWithoutUploadRightSeesNoUploadNorDelete() {
        upload(api, "a.txt")
        // This is the second account, so it is not admin.
        signIn("bob")
        start()
        clickIcon("More")
        waitFor("View Version History")
        assertFalse(shown("Delete"))
        assertFalse(iconShown("Upload"))
    }
}
