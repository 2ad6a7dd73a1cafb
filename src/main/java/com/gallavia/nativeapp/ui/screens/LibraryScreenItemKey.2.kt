package com.gallavia.nativeapp.ui.screens

class LibraryScreenItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Resolves an index to the key of items[index]. Out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
