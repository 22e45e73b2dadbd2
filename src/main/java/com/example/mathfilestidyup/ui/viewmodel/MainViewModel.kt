/*
 * Tells the app whether a sign-in is stored by mapping the token flow to a boolean. It signs out
 * by clearing the token, which that same flow then reports as false.
 */
package com.example.mathfilestidyup.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.mathfilestidyup.api.TokenManager
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class MainViewModel(private val tokenManager: TokenManager) : ViewModel() {
    // Null until the stored sign-in has been read, then follows every login and logout.
    private val loggedIn: StateFlow<Boolean?> = tokenManager.token
        .map { it != null }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    fun isLoggedIn(): StateFlow<Boolean?> = loggedIn

    /**
     * Only clears the token; the change reaches callers through the flow returned by isLoggedIn.
     */
    fun logout() = tokenManager.clearToken()
}
