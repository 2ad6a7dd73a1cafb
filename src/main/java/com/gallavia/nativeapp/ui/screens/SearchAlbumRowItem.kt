/*
 * Draws one clickable album row from a FeaturedAlbum on a rounded card: a 56dp square cover loaded
 * from coverUrl, the title above the artist, and a trailing chevron. The whole row is a single
 * touch target that calls onOpen, and nothing inside it handles clicks of its own.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.gallavia.nativeapp.ui.navigation.FeaturedAlbum
import com.gallavia.nativeapp.ui.theme.BgCard
import com.gallavia.nativeapp.ui.theme.BorderSubtle
import com.gallavia.nativeapp.ui.theme.TextDim
import com.gallavia.nativeapp.ui.theme.TextMain
import com.gallavia.nativeapp.ui.theme.TextMuted

/**
 * One album of Explore's search results: cover, title and artist in a row; a tap calls onOpen.
 */
@Composable
internal fun SearchAlbumRowItem(album: FeaturedAlbum, onOpen: () -> Unit) {
    // Order matters here. clip comes before background and clickable, so the card color and the
    // press ripple both follow the 12dp corners. padding comes after clickable, so taps on the 8dp
    // inset also count.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(BgCard)
            .clickable(onClick = onOpen)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Crop fills the 56dp square whatever the cover's aspect ratio. The BorderSubtle
        // background shows in that square until the image draws, or stays if it never does.
        AsyncImage(
            model = album.coverUrl,
            contentDescription = album.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(BorderSubtle)
        )
        // weight(1f) gives the text column all the width left after the cover and the chevron.
        // Long text is therefore cut instead of pushing the chevron off the row.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            // Both lines are limited to one line with an ellipsis, so a long title or artist name
            // never makes the row taller.
            Text(
                text = album.title,
                color = TextMain,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = album.artist,
                color = TextMuted,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The description is null because the chevron is decorative; the cover's
        // contentDescription already names the album.
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = null,
            tint = TextDim
        )
    }
}
