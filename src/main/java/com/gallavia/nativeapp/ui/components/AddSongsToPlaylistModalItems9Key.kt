/*
 * Produces a lazy-list key for an index by applying key to items[index].
 */
package com.gallavia.nativeapp.ui.components

internal class AddSongsToPlaylistModalItems9Key(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
