/*
 * Holds a saved channel's name, stream id, icon and category id.
 */
package com.dalbenex.app

data class FavouriteChannel(
    val name: String,
    val streamId: Int,
    val streamIcon: String,
    val categoryId: String
)
