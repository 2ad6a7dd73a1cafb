/*
 * Renders one featured album row by index, drawing a search album row and an 8 dp gap below it.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gallavia.nativeapp.ui.navigation.FeaturedAlbum

internal fun FeaturedAlbumsItem(items: List<FeaturedAlbum>): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val album = items[index]

    val onOpenAlbum = remember(album) {
        // Remembered per album, so recomposition reuses this callback until a different album
        // occupies the index.
        openFeaturedAlbum(album)
    }

    SearchAlbumRowItem(
        album = album,
        onOpen = onOpenAlbum
    )
    Spacer(modifier = Modifier.height(8.dp))
}
