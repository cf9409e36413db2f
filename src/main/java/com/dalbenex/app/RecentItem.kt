/*
 * Immutable record of one recently watched entry, stored as JSON by RecentStore.
 */
package com.dalbenex.app

data class RecentItem(
    val type: String,
    val title: String,
    val subtitle: String,
    val streamUrl: String,
    val searchQuery: String,
    val updatedAt: Long
)
