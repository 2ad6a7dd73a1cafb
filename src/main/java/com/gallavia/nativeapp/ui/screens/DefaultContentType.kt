/*
 * Content-type function that returns null for every item.
 */
package com.gallavia.nativeapp.ui.screens

private object DefaultContentType : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? = null
}
