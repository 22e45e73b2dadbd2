package com.example.mathfilestidyup.ui.screens

// Maps a list index to the content type of the item at that index
class ItemContentTypeSelector(
    private val contentTypeSelector: (Any?) -> Any?,
    private val list: List<*>
) : (Int) -> Any? {
    /**
     * The index must lie within the list, or list[index] throws.
     */
    override fun invoke(index: Int): Any? {
        val item = list[index]
        return contentTypeSelector(item)
    }
}
