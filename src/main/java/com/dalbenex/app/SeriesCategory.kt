package com.dalbenex.app

/**
 * A category of the Series catalogue; ProviderDisplayRules renames it with copy(name = ...).
 */
data class SeriesCategory(
    val id: String,
    val name: String
)
