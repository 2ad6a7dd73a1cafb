/*
 * Applies contentType to the item at a lazy-list index, yielding that row's content type.
 */
package com.gallavia.nativeapp.ui.components

internal class AddSongsToPlaylistModalItems9ContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
