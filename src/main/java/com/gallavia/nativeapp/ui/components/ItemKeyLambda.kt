package com.gallavia.nativeapp.ui.components

/**
 * Turns a per-item key selector into a per-index one.
 */
private class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
