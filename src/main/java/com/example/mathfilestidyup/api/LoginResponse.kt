/*
 * The result of login: an access token with its type, the username, an admin flag and four
 * permission flags.
 */
package com.example.mathfilestidyup.api

data class LoginResponse(
    val access_token: String,
    val token_type: String,
    val username: String,
    val is_admin: Boolean,
    val can_view: Boolean,
    val can_download: Boolean,
    val can_upload: Boolean,
    val can_edit_folders: Boolean
)
