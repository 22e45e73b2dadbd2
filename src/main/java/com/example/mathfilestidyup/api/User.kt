package com.example.mathfilestidyup.api

/**
 * A user as the admin panel lists it, with every permission flag.
 */
data class User(
    val id: Int,
    val username: String,
    val is_admin: Boolean,
    val can_view: Boolean,
    val can_download: Boolean,
    val can_upload: Boolean,
    val can_edit_folders: Boolean
)
