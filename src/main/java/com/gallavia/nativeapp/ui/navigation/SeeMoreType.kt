/*
 * Names the two kinds of content a see-more list can hold.
 */
package com.gallavia.nativeapp.ui.navigation

enum class SeeMoreType {
    ALBUMS,
    PLAYLISTS
}
