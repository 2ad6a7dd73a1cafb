/*
 * A key function that ignores its item and always returns null.
 */
package com.gallavia.nativeapp.ui.screens

object LibraryScreenNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
