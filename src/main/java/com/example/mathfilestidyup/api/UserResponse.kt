package com.example.mathfilestidyup.api

/**
 * The signed-in user as getMe returns it, with the permission flags the main screens read.
 */
data class UserResponse(
    val username: String,
    val is_admin: Boolean,
    val can_download: Boolean,
    val can_upload: Boolean,
    val can_edit_folders: Boolean
)
