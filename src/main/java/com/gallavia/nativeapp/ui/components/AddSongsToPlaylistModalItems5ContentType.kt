/*
 * Turns a lazy-list index into a content type by applying contentType to items[index].
 */
package com.gallavia.nativeapp.ui.components

internal class AddSongsToPlaylistModalItems5ContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
