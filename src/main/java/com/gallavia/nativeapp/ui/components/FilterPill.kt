package com.gallavia.nativeapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallavia.nativeapp.ui.theme.accentSpotify
import com.gallavia.nativeapp.ui.theme.bgCard
import com.gallavia.nativeapp.ui.theme.pureOled
import com.gallavia.nativeapp.ui.theme.textMain

/**
 * One filter of the add-songs sheet; the selected pill is filled with the accent colour.
 */
@Composable
fun FilterPill(label: String, isSelected: Boolean, onClick: () -> Unit) {
    Text(
        text = label,
        color = if (isSelected) pureOled else textMain,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (isSelected) accentSpotify else bgCard)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    )
}
