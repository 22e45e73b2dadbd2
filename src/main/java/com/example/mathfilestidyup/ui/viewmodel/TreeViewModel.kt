/*
 * Holds a section tree and the documents of the currently open section, each published as a
 * read-only StateFlow backed by a private MutableStateFlow. Call init before anything else,
 * because every request reads the lateinit baseUrl. Each action launches a coroutine in
 * viewModelScope, calls the API from RetrofitClient, then refreshes with reload, which reloads
 * both the tree and the current section's documents. Failures are caught and only surface as
 * errorMessage text. Up and down moves are worked out locally from the cached tree, by swapping
 * two siblings and sending positions for the whole sibling list.
 */
package com.example.mathfilestidyup.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.mathfilestidyup.api.CreateSectionRequest
import com.example.mathfilestidyup.api.DocumentResponse
import com.example.mathfilestidyup.api.MoveSectionRequest
import com.example.mathfilestidyup.api.RenameSectionRequest
import com.example.mathfilestidyup.api.ReorderRequest
import com.example.mathfilestidyup.api.RetrofitClient
import com.example.mathfilestidyup.api.SectionNode
import com.example.mathfilestidyup.api.SectionReorder
import com.example.mathfilestidyup.api.User
import com.example.mathfilestidyup.api.UserUpdate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class TreeViewModel : ViewModel() {
    private val _tree = MutableStateFlow<List<SectionNode>>(emptyList())
    val tree: StateFlow<List<SectionNode>> = _tree

    private val _documents = MutableStateFlow<List<DocumentResponse>>(emptyList())
    val documents: StateFlow<List<DocumentResponse>> = _documents

    private val _currentSection = MutableStateFlow<SectionNode?>(null)
    val currentSection: StateFlow<SectionNode?> = _currentSection

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    /**
     * Set only in init; reading it earlier throws UninitializedPropertyAccessException, so every
     * API method depends on init having run.
     */
    private lateinit var baseUrl: String

    fun init(baseUrl: String) {
        this.baseUrl = baseUrl
        loadTree()
        loadDocuments(null) // Incarcam initial root documents
    }

    /**
     * Starts two independent coroutines, so the new tree and the new document list can arrive in
     * either order.
     */
    fun reload() {
        loadTree()
        loadDocuments(_currentSection.value)
    }

    /**
     * Replaces the whole tree without touching isLoading, so only document loads drive the loading
     * indicator.
     */
    private fun loadTree() {
        viewModelScope.launch {
            try {
                val api = RetrofitClient.getApi(baseUrl)
                val resp = api.getSections()
                _tree.value = resp.tree

                // Asiguram ca referinta _currentSection.value sa fie actualizata in noul arbore
                _currentSection.value?.let { currentNode ->
                    _currentSection.value = findNodeById(resp.tree, currentNode.id)
                }
            } catch (e: Exception) {
                // Overwrites any earlier message; it stays set until clearError resets it to null.
                _errorMessage.value = e.message
            }
        }
    }

    fun loadDocuments(sectionNode: SectionNode?) {
        viewModelScope.launch {
            _isLoading.value = true
            // Set before the request, so the current section changes even if the fetch fails; null
            // means the root level and is sent as a null sectionId.
            _currentSection.value = sectionNode
            try {
                val api = RetrofitClient.getApi(baseUrl)
                _documents.value = api.getDocuments(sectionId = sectionNode?.id)
            } catch (e: Exception) {
                _errorMessage.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun goBack() {
        // At the root, parent_id is null and the root documents are loaded again. If the parent id
        // is missing from the cached tree, findNodeById returns null and navigation also falls
        // back to the root.
        val parentId = _currentSection.value?.parent_id
        if (parentId == null) {
            loadDocuments(null)
        } else {
            val parentNode = findNodeById(_tree.value, parentId)
            loadDocuments(parentNode)
        }
    }

    /**
     * Depth-first search that checks each node before its children and returns the first match;
     * nodes with null children are skipped.
     */
    private fun findNodeById(nodes: List<SectionNode>, id: Int): SectionNode? {
        for (node in nodes) {
            if (node.id == id) return node
            node.children?.let { children ->
                findNodeById(children, id)?.let { return it }
            }
        }
        return null
    }

    fun createSection(name: String, parentId: Int?) {
        viewModelScope.launch {
            try {
                val api = RetrofitClient.getApi(baseUrl)
                api.createSection(CreateSectionRequest(name, parentId))
                reload()
            } catch (e: Exception) { _errorMessage.value = e.message }
        }
    }

    fun renameSection(id: Int, newName: String) {
        viewModelScope.launch {
            try {
                val api = RetrofitClient.getApi(baseUrl)
                api.renameSection(id, RenameSectionRequest(newName))
                reload()
            } catch (e: Exception) { _errorMessage.value = e.message }
        }
    }

    fun moveSection(id: Int, newParentId: Int?) {
        viewModelScope.launch {
            try {
                val api = RetrofitClient.getApi(baseUrl)
                api.moveSection(id, MoveSectionRequest(newParentId))
                reload()
            } catch (e: Exception) { _errorMessage.value = e.message }
        }
    }

    /**
     * Returns the sibling list that holds nodeId. It checks the given level first, then searches
     * children recursively, and returns null when the id is absent.
     */
    private fun findParentList(nodeId: Int, currentList: List<SectionNode>): List<SectionNode>? {
        if (currentList.any { it.id == nodeId }) return currentList
        for (node in currentList) {
            node.children?.let { findParentList(nodeId, it)?.let { return it } }
        }
        return null
    }

    fun moveSectionUp(node: SectionNode) {
        val parentList = findParentList(node.id, _tree.value) ?: return
        val currentIndex = parentList.indexOfFirst { it.id == node.id }
        // Only index 0 or a missing node (-1) is refused. Example with siblings [A,B,C] and C
        // moving up: currentIndex is 2, so C gets 1, B gets 2 and A keeps 0. Every sibling is sent
        // with its list index as its order.
        if (currentIndex > 0) {
            val newOrder = parentList.mapIndexed { index, n ->
                val newOrderVal = when (index) {
                    currentIndex -> currentIndex - 1
                    currentIndex - 1 -> currentIndex
                    else -> index
                }
                SectionReorder(n.id, newOrderVal)
            }
            sendReorder(newOrder)
        }
    }

    fun moveSectionDown(node: SectionNode) {
        val parentList = findParentList(node.id, _tree.value) ?: return
        val currentIndex = parentList.indexOfFirst { it.id == node.id }
        // The explicit -1 check matters here, because -1 is always below size - 1. In
        // moveSectionUp the > 0 test already excludes it.
        if (currentIndex != -1 && currentIndex < parentList.size - 1) {
            val newOrder = parentList.mapIndexed { index, n ->
                val newOrderVal = when (index) {
                    currentIndex -> currentIndex + 1
                    currentIndex + 1 -> currentIndex
                    else -> index
                }
                SectionReorder(n.id, newOrderVal)
            }
            sendReorder(newOrder)
        }
    }

    private fun sendReorder(updates: List<SectionReorder>) {
        viewModelScope.launch {
            try {
                val api = RetrofitClient.getApi(baseUrl)
                api.reorderSections(ReorderRequest(updates))
                reload()
            } catch (e: Exception) { _errorMessage.value = e.message }
        }
    }

    fun copySection(id: Int, newParentId: Int?) {
        viewModelScope.launch {
            // reload only launches new coroutines, so the finally block clears isLoading as soon
            // as the copy call returns. loadDocuments then toggles isLoading again on its own.
            _isLoading.value = true  // Arată loading
            try {
                val api = RetrofitClient.getApi(baseUrl)
                api.copySection(id, MoveSectionRequest(newParentId))

                // Reîncarcă TOT (tree + documents)
                reload()

            } catch (e: Exception) {
                _errorMessage.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }
    fun deleteSection(id: Int) {
        viewModelScope.launch {
            try {
                val api = RetrofitClient.getApi(baseUrl)
                // Asks the server to remove the section's documents along with it.
                api.deleteSection(id, cascadeDocs = true)
                // Clearing the deleted section first makes reload fetch the root documents instead
                // of those of a section that no longer exists.
                if (_currentSection.value?.id == id) _currentSection.value = null
                reload()
            } catch (e: Exception) { _errorMessage.value = e.message }
        }
    }

    fun deleteDocument(id: Int) {
        viewModelScope.launch {
            try {
                val api = RetrofitClient.getApi(baseUrl)
                // Asks the server to delete the stored file as well as the record. Only the
                // document list is reloaded afterwards.
                api.deleteDocument(id, deleteFile = true)
                // Reîncarcă DOAR documentele (tree-ul rămâne neschimbat)
                loadDocuments(_currentSection.value)
            } catch (e: Exception) {
                _errorMessage.value = e.message
            }
        }
    }

    // User management endpoints
    suspend fun getUsers(): List<User> {
        // Unlike the other calls this one has no try/catch, so network errors propagate to the
        // suspending caller instead of reaching errorMessage.
        return RetrofitClient.getApi(baseUrl).getUsers()
    }

    fun updateUser(userId: Int, update: UserUpdate, onSuccess: (User) -> Unit) {
        viewModelScope.launch {
            try {
                val api = RetrofitClient.getApi(baseUrl)
                val user = api.updateUser(userId, update)
                // Runs on viewModelScope's main dispatcher and only after a successful update. On
                // failure the callback is skipped and the message goes to errorMessage.
                onSuccess(user)
            } catch (e: Exception) { _errorMessage.value = e.message }
        }
    }

    fun clearError() { _errorMessage.value = null }
}
