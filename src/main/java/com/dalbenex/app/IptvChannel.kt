/*
 * Holds one channel; directUrl is optional and defaults to empty.
 */
package com.dalbenex.app

data class IptvChannel(
    val name: String,
    val streamId: Int,
    val streamIcon: String,
    val categoryId: String,
    val directUrl: String = ""
)
