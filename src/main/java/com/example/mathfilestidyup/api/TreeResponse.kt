package com.example.mathfilestidyup.api

/**
 * Body of getSections: the top-level sections, each holding its children.
 */
data class TreeResponse(
    val tree: List<SectionNode>
)
