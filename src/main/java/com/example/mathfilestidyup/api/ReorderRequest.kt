/*
 * Body for reorderSections, which wraps a list of SectionReorder entries under updates.
 */
package com.example.mathfilestidyup.api

data class ReorderRequest(
    val updates: List<SectionReorder>
)
