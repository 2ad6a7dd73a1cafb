/*
 * Key function that returns null for every item, whatever is passed in.
 */
package com.gallavia.nativeapp.ui.components

internal object AddSongsToPlaylistModalItems9NullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
