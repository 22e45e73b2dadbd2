package com.example.mathfilestidyup.api

/**
 * The new position of one section among its siblings.
 */
data class SectionReorder(
    val id: Int,
    val position: Int
)
