/*
 * Holds the record saved for one series; updatedAt is the save time in epoch milliseconds.
 */
package com.dalbenex.app

data class LastEpisodeRecord(
    val seriesId: Int,
    val seriesName: String,
    val episodeId: String,
    val seasonNumber: String,
    val episodeNumber: String,
    val episodeTitle: String,
    val updatedAt: Long
)
