package com.dalbenex.app

/**
 * A category of the Live TV catalogue; ProviderDisplayRules renames it with copy(name = ...).
 */
data class IptvCategory(
    val id: String,
    val name: String
)
