package com.gallavia.nativeapp.ui.components

/**
 * Per-index adapter over a per-item content-type selector.
 */
private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
