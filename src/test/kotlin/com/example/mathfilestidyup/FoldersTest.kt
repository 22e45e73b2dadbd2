/*
 * Drives the app's folder browsing and editing through its UI and checks the results on screen and
 * through the admin's API. Each test seeds folders and documents through `api` before `start()`,
 * so the first screen already lists them. Rows read "Name (n)", where n counts only the documents
 * directly in that folder and not its subfolders. That is why Algebra shows (1) while it holds
 * both inner.txt and the folder Groups.
 */
package com.example.mathfilestidyup

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test

class FoldersTest : AppTest() {
    /**
     * Lazy, so the admin signs in at the first use inside a test. This is what lets a test seed
     * data as admin and then sign in as someone else.
     */
    private val api by lazy { signIn("admin") }

    /**
     * Collects the first text of every node containing " (", which means the folder rows, in
     * screen order. The reorder test compares these lists.
     */
    private fun rows() = ui.onAllNodes(hasText(" (", substring = true)).fetchSemanticsNodes()
        .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }

    @Test
    fun browseOpensFoldersAndGoesBack() {
        upload(api, "root.txt")
        upload(api, "inner.txt", folder(api, "Algebra"))
        folder(api, "Groups", "Algebra")
        val scenario = start()
        waitFor("Algebra (1)")
        waitFor("root.txt")
        click("Algebra (1)")
        waitFor("Algebra")
        waitFor("inner.txt")
        click("Groups (0)")
        waitFor("Groups")
        // The in-app back button leaves Groups for Algebra. The system back at the activity then
        // leaves Algebra for the root, whose title is "Math Files Tidy Up".
        click("\u2190 Back")
        waitFor("Algebra")
        assertTrue(shown("Groups (0)"))
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Math Files Tidy Up")
        waitFor("root.txt")
    }

    @Test
    fun createFolderInCurrentFolderIgnoresBlankName() {
        folder(api, "Algebra")
        start()
        click("Algebra (0)")
        waitFor("Algebra")
        clickIcon("Create Folder")
        // With the name field still empty, Create must keep the dialog open.
        click("Create")
        assertTrue(shown("Create New Folder"))
        ui.onNodeWithText("New Folder Name").performTextInput("Rings")
        click("Create")
        waitFor("Rings (0)")
        // The folder made while inside Algebra gets Algebra's id as its parent_id.
        assertEquals(folders(api).getValue("Algebra").id, folders(api).getValue("Rings").parent_id)
    }

    @Test
    fun renameFolderFromItsMenu() {
        folder(api, "Algebra")
        start()
        openMenu("Algebra (0)")
        click("Rename")
        ui.onNodeWithText("New name").performTextReplacement("Topology")
        click("Save")
        waitFor("Topology (0)")
    }

    @Test
    fun moveFolderThroughPickerWhoseBackGoesToParentAndRoot() {
        folder(api, "Algebra")
        folder(api, "Geometry")
        folder(api, "Plane", "Geometry")
        start()
        openMenu("Algebra (0)")
        click("Move section")
        click("Geometry")
        click("Plane")
        // The picker's back steps up one level at a time: from Plane to Geometry (whose list shows
        // Plane), then to the root.
        click("\u2190 Back to Parent")
        waitFor("Plane")
        click("\u2190 Back to Parent")
        waitFor("Current: All Files (Root)")
        click("Geometry")
        click("Move Here")
        waitGone("Algebra (0)")
        assertEquals(folders(api).getValue("Geometry").id, folders(api).getValue("Algebra").parent_id)
    }

    @Test
    fun copyFolderWithItsSubfoldersAndDocuments() {
        upload(api, "notes.txt", folder(api, "Algebra"))
        folder(api, "Groups", "Algebra")
        folder(api, "Archive")
        start()
        openMenu("Algebra (1)")
        click("Copy section")
        click("Archive")
        click("Move Here")
        // Archive still counts (0) because the copied document sits inside the copied Algebra, not
        // in Archive itself.
        waitFor("Archive (0)")
        click("Archive (0)")
        waitFor("Algebra (1)")
        click("Algebra (1)")
        waitFor("Groups (0)")
        waitFor("notes.txt")
    }

    @Test
    fun deleteFolderAfterConfirmationWithItsDocuments() {
        upload(api, "notes.txt", folder(api, "Algebra"))
        start()
        openMenu("Algebra (1)")
        click("Delete")
        // Cancel must leave the folder in place. The later pair of Delete clicks opens the
        // confirmation and then confirms it.
        click("Cancel")
        assertTrue(shown("Algebra (1)"))
        openMenu("Algebra (1)")
        click("Delete")
        waitFor("Delete 'Algebra'?")
        click("Delete")
        waitGone("Algebra (1)")
        // The folder's document goes with it: the unfiltered document list is empty.
        assertTrue(runBlocking { api.getDocuments() }.isEmpty())
    }

    @Test
    fun moveUpAndDownReorderAndEndsStay() {
        listOf("A", "B", "C").forEach { folder(api, it) }
        start().use {
            waitFor("C (0)")
            // Moving the top row up and the bottom row down changes nothing. Then B up gives B, A,
            // C, and A down gives B, C, A.
            openMenu("A (0)")
            click("Move up")
            openMenu("C (0)")
            click("Move down")
            openMenu("B (0)")
            click("Move up")
            until { rows() == listOf("B (0)", "A (0)", "C (0)") }
            openMenu("A (0)")
            click("Move down")
            until { rows() == listOf("B (0)", "C (0)", "A (0)") }
        }
        // A fresh start reads the order back from the server, so the reorder was stored and not
        // only drawn.
        start().use {
            waitFor("A (0)")
            assertEquals(listOf("B (0)", "C (0)", "A (0)"), rows())
        }
    }

    @Test
    fun userWithoutEditRightSeesNoFolderEditing() {
        folder(api, "Algebra")
        // Signs in as bob after the admin has seeded the folder, so the app starts as bob.
        signIn("bob")
        start()
        openMenu("Algebra (0)")
        // Waits for the opened menu to render, so that the absence checks below are meaningful.
        ui.waitForIdle()
        assertFalse(iconShown("Create Folder"))
        listOf("Rename", "Move section", "Copy section", "Delete", "Move up", "Move down").forEach { assertFalse(it, shown(it)) }
    }
}
