/*
 * Lists genres, each pairing a short lowercase id with a readable title.
 */
package com.gallavia.nativeapp.ui.screens

enum class ExploreGenre(val id: String, val title: String) {
    TOP("top", "Top 100"),
    POP("pop", "Pop"),
    LATIN("latin", "Latino / Urbano"),
    ROCK("rock", "Rock"),
    ELECTRONIC("electronic", "Electrónica")
}
