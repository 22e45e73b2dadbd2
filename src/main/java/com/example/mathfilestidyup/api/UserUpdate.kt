package com.example.mathfilestidyup.api

/**
 * Body of updateUser; Gson leaves null fields out, so only the fields that are set are sent.
 */
data class UserUpdate(
    val is_admin: Boolean? = null,
    val can_view: Boolean? = null,
    val can_download: Boolean? = null,
    val can_upload: Boolean? = null,
    val can_edit_folders: Boolean? = null
)
