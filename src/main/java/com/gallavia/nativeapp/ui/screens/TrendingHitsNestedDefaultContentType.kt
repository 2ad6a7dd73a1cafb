package com.gallavia.nativeapp.ui.screens

/**
 * Returns null for every item, the same as TrendingHitsDefaultContentType.
 */
internal fun TrendingHitsNestedDefaultContentType(): Function1<Any?, Nothing?> = object : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
