package com.gallavia.nativeapp.ui.components

private class IndexedItemKey(
    val key: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Turns a per-item key function into an index lookup; index must be within items.
     */
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
