/*
 * Wraps deleting one document as a no-argument function that passes the document's id to the view
 * model; instances with equal fields compare equal.
 */
package com.example.mathfilestidyup.ui.screens

import com.example.mathfilestidyup.api.DocumentResponse
import com.example.mathfilestidyup.ui.viewmodel.TreeViewModel

data class DeleteDocumentCallback(
    private val treeViewModel: TreeViewModel,
    private val doc: DocumentResponse
) : () -> Unit {
    override fun invoke() = treeViewModel.deleteDocument(doc.id)
}
