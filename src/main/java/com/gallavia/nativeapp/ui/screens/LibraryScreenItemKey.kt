package com.gallavia.nativeapp.ui.screens

class LibraryScreenItemKey<T, K>(
    private val key: (T) -> K,
    private val items: List<T>
) : (Int) -> K {
    /**
     * Resolves an index to the key of items[index].
     * Index must lie within items, or List lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): K = key(items[index])
}
