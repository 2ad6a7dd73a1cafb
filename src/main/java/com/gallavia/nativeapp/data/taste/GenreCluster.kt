/*
 * A value type that groups artist names under a key and a display name, with generated equality.
 */
package com.gallavia.nativeapp.data.taste

data class GenreCluster(
    val key: String,
    val name: String,
    val artists: List<String>
)
