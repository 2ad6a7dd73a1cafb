package com.gallavia.nativeapp.ui.screens

// Default content type: every item has none.
object LibraryScreenNullContentType : (Any?) -> Nothing? {
    /**
     * The Nothing? return type means null is the only possible result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
