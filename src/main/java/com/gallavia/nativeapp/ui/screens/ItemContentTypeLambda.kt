/*
 * Adapts a per-item content-type function to an index by reading items[index].
 */
package com.gallavia.nativeapp.ui.screens

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
