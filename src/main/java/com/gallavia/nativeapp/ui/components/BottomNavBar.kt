/*
 * Draws a row of tab buttons, one per NavTab value, on a PureOled background above the system
 * navigation bar. Each button shows the tab's icon and a localized label read from
 * LocalAppStrings, and tapping it passes its tab to onTabSelected. Selection lives with the
 * caller: the bar only reads currentTab, so the highlight moves only when the caller recomposes
 * with the new tab.
 */
package com.gallavia.nativeapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallavia.nativeapp.data.settings.LocalAppStrings
import com.gallavia.nativeapp.ui.theme.AccentSpotify
import com.gallavia.nativeapp.ui.theme.PureOled
import com.gallavia.nativeapp.ui.theme.TextDim
import com.gallavia.nativeapp.ui.theme.TextMain

/** Bottom navigation bar with 4 tabs */
@Composable
fun BottomNavBar(currentTab: NavTab, onTabSelected: (NavTab) -> Unit, modifier: Modifier = Modifier) {
    val strings = LocalAppStrings.current
    // Order matters: background is applied before navigationBarsPadding, so the colour also fills
    // the system inset. height(64.dp) then sizes only the area inside that inset, so the bar's
    // total height is 64dp plus the inset.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(PureOled)
            .navigationBarsPadding()
            .height(64.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Buttons appear in NavTab declaration order and are spaced evenly by SpaceAround.
        NavTab.values().forEach { tab ->
            val isSelected = currentTab == tab
            // The when is an expression with no else, so adding a NavTab entry will not compile
            // until it gets a label here.
            val label = when (tab) {
                NavTab.HOME -> strings.navHome
                NavTab.EXPLORE -> strings.navExplore
                NavTab.LIBRARY -> strings.navLibrary
                NavTab.SETTINGS -> strings.navSettings
            }
            // indication = null removes the press ripple. Each button remembers its own
            // interaction source by its position in the loop, which stays stable because the tab
            // order never changes.
            Column(
                modifier = Modifier
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { onTabSelected(tab) }
                    .padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The label is also the icon's content description. A selected tab gets an
                // AccentSpotify icon and TextMain text, while an unselected tab has both in
                // TextDim.
                Icon(
                    imageVector = tab.icon,
                    contentDescription = label,
                    modifier = Modifier.size(24.dp),
                    tint = if (isSelected) AccentSpotify else TextDim
                )
                Text(
                    text = label,
                    fontSize = 11.sp,
                    color = if (isSelected) TextMain else TextDim,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
        }
    }
}
