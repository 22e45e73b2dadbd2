/*
 * Wraps its content in Material 3 with the default light colour scheme and default typography and
 * shapes.
 */
package com.example.mathfilestidyup.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun MathFilesTidyUpTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(), content = content)
}
