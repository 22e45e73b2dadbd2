/*
 * A document record returned by getDocuments, uploadDocument and renameDocument; section_id and
 * notes may be null.
 */
package com.example.mathfilestidyup.api

data class DocumentResponse(
    val id: Int,
    val section_id: Int?,
    val display_name: String,
    val original_name: String,
    val file_type: String,
    val size_bytes: Long,
    val location: String,
    val notes: String?,
    val uploaded_at: String
)
