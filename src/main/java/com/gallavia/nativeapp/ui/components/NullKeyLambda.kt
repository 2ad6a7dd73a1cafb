package com.gallavia.nativeapp.ui.components

// Default key selector for lazy list items: no explicit key.
private object NullKeyLambda : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item gets null.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
