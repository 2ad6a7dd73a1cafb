/*
 * Holds one song as it moves between the app's screens, playback and sync. The primary constructor
 * uses the app's own field names, and the two secondary constructors take other field names and
 * pass them on, so every Track has the same fields.
 */
package com.gallavia.nativeapp.model

/**
 * Only id, title and artist have no default. For example, Track(id, title, artist, previewUrl =
 * "p") picks the second secondary constructor and gives album "", artworkUrl "" and streamUrl "p".
 */
data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val album: String = "",
    val durationSeconds: Long = 0,
    val artworkUrl: String = "",
    val streamUrl: String = "",
    val filePath: String? = null,
    val localArtworkPath: String? = null,
    val isDownloaded: Boolean = false,
    val isFavorite: Boolean = false
) {
    /** The network services build tracks with name = title, coverUrl = artworkUrl, audioUrl = streamUrl. */
    constructor(id: String, name: String, artist: String, album: String, durationSeconds: Long, coverUrl: String, audioUrl: String = "") :
        this(id = id, title = name, artist = artist, album = album, durationSeconds = durationSeconds, artworkUrl = coverUrl, streamUrl = audioUrl)

    /** Chart and sample tracks: albumName = album, albumCover = artworkUrl, previewUrl = streamUrl. */
    constructor(id: String, title: String, artist: String, album: String = "", albumName: String = album, durationSeconds: Long = 0, artworkUrl: String = "", albumCover: String = artworkUrl, previewUrl: String) :
        this(id = id, title = title, artist = artist, album = albumName, durationSeconds = durationSeconds, artworkUrl = albumCover, streamUrl = previewUrl)
}
