package com.example.mathfilestidyup.api

/**
 * One section (folder) of the tree; parent_id is null at the top level.
 */
data class SectionNode(
    val id: Int,
    val name: String,
    val parent_id: Int?,
    val type: String,
    val item_count: Int?,
    val children: List<SectionNode>?
)
