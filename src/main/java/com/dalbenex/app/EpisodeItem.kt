/*
 * Holds one episode's data; optional text fields default to empty strings and canRecommendNext
 * defaults to false.
 */
package com.dalbenex.app

data class EpisodeItem(
    val title: String,
    val episodeId: String,
    val containerExtension: String,
    val seasonNumber: String = "",
    val episodeNumber: String = "",
    val synopsis: String = "",
    val image: String = "",
    val canRecommendNext: Boolean = false
)
