package com.example.mathfilestidyup.api

/**
 * Body of renameSection.
 */
data class RenameSectionRequest(
    val name: String
)
