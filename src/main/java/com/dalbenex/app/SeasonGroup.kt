/*
 * Pairs a season label with the episodes listed under it.
 */
package com.dalbenex.app

data class SeasonGroup(
    val seasonNumber: String,
    val episodes: List<EpisodeItem>
)
