/*
 * Shows one suggested track as a rounded card with artwork, title and artist, plus a trailing add
 * button. The row and the button have separate handlers: a tap on the 34dp button goes to
 * onAction, and any other tap on the row goes to onClick. isAdded is only passed to
 * AddedTrackIcon, and the button stays clickable whatever its value.
 */
package com.gallavia.nativeapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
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
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.components.AddedTrackIcon
import com.gallavia.nativeapp.ui.theme.BgCard
import com.gallavia.nativeapp.ui.theme.BorderSubtle
import com.gallavia.nativeapp.ui.theme.TextMain
import com.gallavia.nativeapp.ui.theme.TextMuted

/**
 * A track offered for a playlist: a tap on the row calls onClick, the add button onAction; isAdded
 * turns the add icon into a check.
 */
@Composable
fun SuggestedTrackRowItem(
    track: Track,
    onClick: () -> Unit,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
    isAdded: Boolean = false
) {
    // The caller's modifier comes first in the chain, so its padding or sizing applies outside the
    // clip, card background and click area, not inside them.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(BgCard)
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 48dp cropped square. BorderSubtle fills it while the artwork loads, or stays if none
        // draws.
        AsyncImage(
            model = track.artworkUrl,
            contentDescription = track.title,
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(BorderSubtle),
            contentScale = ContentScale.Crop
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) takes the width left between the artwork and the button. One-line ellipsized
        // text keeps a long title or artist from pushing the button away.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = track.title,
                color = TextMain,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = track.artist,
                color = TextMuted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The IconButton handles taps inside its own bounds, so adding a track does not also
        // trigger the row's onClick.
        IconButton(onClick = onAction, modifier = Modifier.size(34.dp)) {
            AddedTrackIcon(isAdded)
        }
    }
}
