/*
 * Single shared function object that ignores its item and always returns null.
 */
package com.example.mathfilestidyup.ui.screens

object NullItemSelector : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
