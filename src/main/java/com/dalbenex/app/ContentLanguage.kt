/*
 * Pairs a language code and display label with a list of words.
 */
package com.dalbenex.app

data class ContentLanguage(
    val code: String,
    val label: String,
    val words: List<String>
)
