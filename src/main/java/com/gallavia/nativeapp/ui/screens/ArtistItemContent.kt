/*
 * Draws one artist cell of a lazy list, chosen by index from the given items. It builds a click
 * handler once per item and strings pair, then stacks a circular avatar loaded through Coil above
 * the artist's name.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.gallavia.nativeapp.data.settings.AppStrings
import com.gallavia.nativeapp.ui.theme.BorderSubtle
import com.gallavia.nativeapp.ui.theme.TextMuted

/**
 * Cells are looked up by position, so this list must be the same one whose size the lazy list was
 * given.
 */
class ArtistItemContent(
    private val items: List<ArtistItem>,
    private val strings: AppStrings
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the lookup throws
        // IndexOutOfBoundsException.
        val item = items[index]
        // Click handler is kept across recompositions until the item or strings change
        val onClick = remember(item, strings) { ArtistOpenDetail(item, strings) }
        Column(
            modifier = Modifier
                .width(80.dp)
                .clickable(onClick = onClick),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AsyncImage(
                model = item.avatarUrl,
                contentDescription = item.name,
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(BorderSubtle),
                contentScale = ContentScale.Crop,
            )
            Text(
                text = item.name,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontSize = 12.sp,
                color = TextMuted,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

/** HomeScreen's artist card: this item content for one artist. */
@Composable
internal fun LazyItemScope.ArtistCard(artist: ArtistItem, strings: AppStrings) =
    ArtistItemContent(listOf(artist), strings)(this, 0)
