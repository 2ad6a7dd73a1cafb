/*
 * Builds a playlist cover from a list of artwork URLs. The list is cleaned first: nulls, blanks
 * and duplicates are dropped and at most four are kept. The remaining count picks the layout: a
 * note icon, a single cropped image, or a 2x2 grid of CoverCell images. All three layouts share
 * the caller's clipped, background-filled box.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.gallavia.nativeapp.ui.theme.BorderSubtle
import com.gallavia.nativeapp.ui.theme.TextDim

/**
 * A playlist's cover made from the artwork of its first songs: one image for one to three distinct
 * covers, a 2x2 grid from four on, and a plain note placeholder when no song has artwork.
 */
@Composable
fun PlaylistCoverCollage(
    artworkUrls: List<String?>,
    modifier: Modifier = Modifier,
    shape: Shape
) {
    // Example: [a, null, a, "", b, c, d, e] becomes [a, b, c, d]. [a, a, b] becomes [a, b], so
    // only a is drawn.
    val covers = artworkUrls.filterNot { it.isNullOrBlank() }.distinct().take(4)
    // Clip and background use the caller's shape, so every layout, the icon included, gets the
    // same outline and backdrop.
    Box(
        modifier = modifier.clip(shape).background(BorderSubtle),
        contentAlignment = Alignment.Center
    ) {
        when {
            covers.isEmpty() -> Icon(
                imageVector = Icons.Default.MusicNote,
                contentDescription = null,
                tint = TextDim,
                modifier = Modifier.size(24.dp)
            )
            covers.size < 4 -> AsyncImage(
                model = covers.first(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            else -> Column(Modifier.fillMaxSize()) {
                // Each row takes half the height and each CoverCell half the row's width through
                // its weight, giving four equal quarters.
                Row(Modifier.fillMaxWidth().weight(1f)) {
                    CoverCell(covers[0])
                    CoverCell(covers[1])
                }
                Row(Modifier.fillMaxWidth().weight(1f)) {
                    CoverCell(covers[2])
                    CoverCell(covers[3])
                }
            }
        }
    }
}

/**
 * The RowScope receiver gives access to weight, so each cell takes an equal share of its row's
 * width and fills the row's height.
 */
@Composable
private fun RowScope.CoverCell(url: String?) {
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = Modifier.weight(1f).fillMaxHeight(),
        contentScale = ContentScale.Crop
    )
}
