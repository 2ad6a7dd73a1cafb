/*
 * Holds an artist name together with an avatar image URL.
 */
package com.gallavia.nativeapp.ui.screens

data class ArtistItem(val name: String, val avatarUrl: String)
