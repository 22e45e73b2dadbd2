/*
 * Builds the two view models for a ViewModelProvider and hands both the same TokenManager; any
 * other class throws IllegalArgumentException.
 */
package com.example.mathfilestidyup.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.mathfilestidyup.api.TokenManager

class ViewModelFactory(private val tokenManager: TokenManager) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        MainViewModel::class.java -> MainViewModel(tokenManager)
        AuthViewModel::class.java -> AuthViewModel(tokenManager)
        else -> throw IllegalArgumentException("Unknown view model: ${modelClass.name}")
    } as T
}
