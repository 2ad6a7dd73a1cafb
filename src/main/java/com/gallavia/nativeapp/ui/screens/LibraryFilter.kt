/*
 * Defines three library filter choices, each paired with a fixed title string.
 */
package com.gallavia.nativeapp.ui.screens

enum class LibraryFilter(val title: String) {
    ALL("Canciones"),
    FAVORITES("Me Gusta"),
    PLAYLISTS("Playlists")
}
