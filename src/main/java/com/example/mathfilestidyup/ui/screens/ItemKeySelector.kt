package com.example.mathfilestidyup.ui.screens

// Maps a list index to the key of the item at that index
class ItemKeySelector(
    private val keySelector: (Any?) -> Any?,
    private val list: List<*>
) : (Int) -> Any? {
    /**
     * The index must lie within the list, or list[index] throws.
     */
    override fun invoke(index: Int): Any? {
        val item = list[index]
        return keySelector(item)
    }
}
