package com.gallavia.nativeapp.ui.components

/**
 * Key function that maps every item to null, whatever its value.
 */
private object NullItemKey : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? {
        return null
    }
}
