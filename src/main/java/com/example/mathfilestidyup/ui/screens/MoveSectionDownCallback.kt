/*
 * Wraps moving one section down as a no-argument function; equal view model and node give equal
 * instances.
 */
package com.example.mathfilestidyup.ui.screens

import com.example.mathfilestidyup.api.SectionNode
import com.example.mathfilestidyup.ui.viewmodel.TreeViewModel

data class MoveSectionDownCallback(
    private val treeViewModel: TreeViewModel,
    private val node: SectionNode
) : () -> Unit {
    override fun invoke() = treeViewModel.moveSectionDown(node)
}
