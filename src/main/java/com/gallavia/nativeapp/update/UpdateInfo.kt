package com.gallavia.nativeapp.update

/** A newer release announced on the update feed: what the update dialog shows. */
data class UpdateInfo(
    val versionName: String,
    val notes: String,
    val downloadUrl: String,
)
