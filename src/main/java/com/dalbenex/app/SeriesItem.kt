package com.dalbenex.app

/**
 * added is the provider's last_modified (or added) time; titleAliases holds the other title
 * fields, which SearchRanker also matches.
 */
data class SeriesItem(
    val name: String,
    val seriesId: Int,
    val cover: String,
    val categoryId: String,
    val added: Long = 0,
    val synopsis: String = "",
    val backdrop: String = "",
    val rating: String = "",
    val year: String = "",
    val genre: String = "",
    val titleAliases: List<String> = emptyList()
)
