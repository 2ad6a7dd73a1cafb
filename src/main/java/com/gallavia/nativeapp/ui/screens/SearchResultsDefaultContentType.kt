/*
 * Supplies a content-type function that returns null for every item.
 */
package com.gallavia.nativeapp.ui.screens

internal fun SearchResultsDefaultContentType(): Function1<Any?, Nothing?> = object : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
