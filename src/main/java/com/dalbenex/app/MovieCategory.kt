package com.dalbenex.app

/**
 * A category of the Movies (and Series) catalogue; ProviderDisplayRules renames it with copy(name = ...).
 */
data class MovieCategory(
    val id: String,
    val name: String
)
