/*
 * Holds the version code, name and url returned by getUpdateVersion.
 */
package com.example.mathfilestidyup.api

data class AppVersion(
    val versionCode: Int,
    val versionName: String,
    val url: String
)
