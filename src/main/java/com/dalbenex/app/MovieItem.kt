/*
 * One movie entry; the first five fields are required, the rest default to empty or zero.
 */
package com.dalbenex.app

data class MovieItem(
    val name: String,
    val streamId: Int,
    val cover: String,
    val categoryId: String,
    val extension: String,
    val added: Long = 0,
    val synopsis: String = "",
    val rating: String = "",
    val year: String = "",
    val genre: String = "",
    val duration: String = ""
)
