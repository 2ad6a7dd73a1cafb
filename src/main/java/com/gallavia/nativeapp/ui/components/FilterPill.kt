/*
 * Draws one tappable filter chip, a rounded text label whose fill and text colours swap when it is
 * selected. The caller owns the selection and changes it through onClick.
 */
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
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.BgCard
import com.gallavia.nativeapp.ui.theme.PureOled
import com.gallavia.nativeapp.ui.theme.TextMain

/**
 * One filter of the add-songs sheet; the selected pill is filled with the accent colour.
 */
@Composable
fun FilterPill(label: String, isSelected: Boolean, onClick: () -> Unit) {
    // Clipping before background and clickable keeps the fill and the ripple inside the 20dp
    // rounded shape. The padding comes after clickable, so the whole padded label is the tap
    // target.
    Text(
        text = label,
        color = if (isSelected) PureOled else TextMain,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (isSelected) AccentSpotify else BgCard)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    )
}
