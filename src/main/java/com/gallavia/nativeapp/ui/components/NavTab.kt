/*
 * Defines the four top-level navigation destinations, each pairing a Spanish label with a Material
 * icon; declaration order sets each entry's ordinal and the order of entries.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class NavTab(val label: String, val icon: ImageVector) {
    HOME("Inicio", Icons.Default.Home),
    EXPLORE("Explorar", Icons.Default.Search),
    LIBRARY("Biblioteca", Icons.Default.LibraryMusic),
    SETTINGS("Ajustes", Icons.Default.Settings),
}
