/*
 * Runs login and registration against the server and exposes their progress as three flows that
 * the form screens collect. Both public calls go through call. It marks loading and clears the old
 * error, runs the request on the API for the given base address, then sets either success or an
 * error text.
 */
package com.example.mathfilestidyup.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.mathfilestidyup.api.MathFilesApi
import com.example.mathfilestidyup.api.RetrofitClient
import com.example.mathfilestidyup.api.TokenManager
import com.google.gson.JsonParser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class AuthViewModel(private val tokenManager: TokenManager) : ViewModel() {
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _success = MutableStateFlow(false)
    val success: StateFlow<Boolean> = _success

    /**
     * The token is saved only when login returns, so a failed login leaves the stored sign-in
     * untouched.
     */
    fun login(baseUrl: String, username: String, password: String) = call(baseUrl) { api ->
        tokenManager.saveToken(api.login(username, password).access_token)
    }

    fun register(baseUrl: String, username: String, password: String) = call(baseUrl) { api ->
        api.register(username, password)
    }

    private fun call(baseUrl: String, block: suspend (MathFilesApi) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            // Any exception from the network, the server or saving the token lands in the catch,
            // and success keeps its old value.
            try {
                block(RetrofitClient.getApi(baseUrl))
                _success.value = true
            } catch (e: Exception) {
                // For example, an HTTP 400 whose body is {"detail": "Username taken"} shows
                // Username taken; a body without a detail string falls back to Retrofit's message,
                // which carries the status code.
                _error.value = serverError(e)
            } finally {
                _isLoading.value = false
            }
        }
    }

    // The server's {"detail": "..."} when it sent one, else the exception's message.
    private fun serverError(e: Exception): String? = (e as? HttpException)?.response()?.errorBody()?.string()
        ?.let { body -> runCatching { JsonParser.parseString(body).asJsonObject["detail"].asString }.getOrNull() }
        ?: e.message
}
