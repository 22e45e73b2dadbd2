/*
 * Body sent by createSection; parent_id defaults to null when a caller leaves it out.
 */
package com.example.mathfilestidyup.api

data class CreateSectionRequest(
    val name: String,
    val parent_id: Int? = null
)
