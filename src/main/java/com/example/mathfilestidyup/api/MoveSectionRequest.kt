/*
 * Body for moveSection and copySection; parent_id must be passed but may be null, and position
 * defaults to 0.
 */
package com.example.mathfilestidyup.api

data class MoveSectionRequest(
    val parent_id: Int?,
    val position: Int = 0
)
