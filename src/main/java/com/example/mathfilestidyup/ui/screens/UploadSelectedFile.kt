/*
 * Uploads a file chosen by content URI to the server as a multipart request, then reloads the
 * tree. The URI's bytes are copied to a temp file in the cache directory, and the file name gets
 * an extension if it lacks one. The display name and the current section id are sent as text
 * parts. Toasts on the main thread report empty input, success or failure, and the temp file is
 * deleted on each of those paths.
 */
package com.example.mathfilestidyup.ui.screens

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.mathfilestidyup.api.RetrofitClient
import com.example.mathfilestidyup.api.SectionNode
import com.example.mathfilestidyup.ui.viewmodel.TreeViewModel

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun uploadSelectedFile(
    baseUrl: String,
    context: Context,
    fileUri: Uri,
    originalFileName: MutableState<String>,
    uploadDisplayName: MutableState<String>,
    currentSection: State<SectionNode?>,
    treeViewModel: TreeViewModel
) {
    // Declared outside the try so the catch block can delete the temp file; it stays null if the
    // failure happens before the file is created.
    var tempFile: File? = null
    try {
        val api = RetrofitClient.getApi(baseUrl)
        // Get the original file name from the state
        var filenameForUpload = originalFileName.value.ifBlank { "upload" }

        // Add an extension if the name has none, taken from the MIME type when known
        val contentResolver = context.contentResolver
        val mimeType = contentResolver.getType(fileUri)
        val extFromMime = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        // Example: the name "notes" with MIME type application/pdf becomes "notes.pdf", while a
        // name that already contains a dot is kept as it is.
        if (extFromMime != null && !filenameForUpload.contains(".")) {
            filenameForUpload = "$filenameForUpload.$extFromMime"
        } else if (!filenameForUpload.contains(".")) {
            // Unknown MIME type and no dot: "upload" becomes "upload.bin".
            filenameForUpload = "$filenameForUpload.bin"
        }

        // Display name, falling back to the file name
        val displayName = if (uploadDisplayName.value.isNotBlank()) uploadDisplayName.value else filenameForUpload

        // Temp file
        tempFile = File.createTempFile("upload", null, context.cacheDir)
        // If the resolver returns no stream, the copy is skipped and the check below catches the
        // empty temp file.
        contentResolver.openInputStream(fileUri)?.use { input ->
            tempFile.outputStream().use { output -> input.copyTo(output) }
        }
        if (!tempFile.exists() || tempFile.length() == 0L) {
            tempFile.delete()
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Cannot read file or file is empty", Toast.LENGTH_LONG).show()
            }
            return
        }

        val requestFile = tempFile.asRequestBody((mimeType ?: "application/octet-stream").toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", filenameForUpload, requestFile)

        val displayNamePart = displayName.toRequestBody("text/plain".toMediaTypeOrNull())
        // Null when no section is selected, and that null is passed on as the section part.
        val sectionIdPart = currentSection.value?.id?.toString()?.toRequestBody("text/plain".toMediaTypeOrNull())

        api.uploadDocument(part, displayNamePart, sectionIdPart, null)

        tempFile.delete()
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "Upload successful", Toast.LENGTH_SHORT).show()
            // The reload runs only after the upload call has returned without throwing.
            treeViewModel.reload()
        }
    } catch (e: Exception) {
        tempFile?.delete()
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "Upload failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
