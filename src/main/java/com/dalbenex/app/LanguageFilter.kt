/*
 * Cycles through a fixed list of content languages and tests text against the keywords of the
 * chosen language. The "all" option has no keywords and matches everything. An unknown code shows
 * as "All" in label and acts as the first option in next and matches.
 */
package com.dalbenex.app

object LanguageFilter {
    val options = listOf(
        ContentLanguage("all", "All", emptyList()),
        ContentLanguage("english", "English", listOf("english", "eng", "uk", "gb", "usa", "us", "canada", "canadian", "british", "sky", "bbc", "itv", "channel 4")),
        ContentLanguage("french", "French", listOf("french", "france", "francais", "canal+", "canal plus")),
        ContentLanguage("spanish", "Spanish", listOf("spanish", "spain", "espanol", "latino", "mexico")),
        ContentLanguage("arabic", "Arabic", listOf("arabic", "arab", "bein", "mena")),
        ContentLanguage("portuguese", "Portuguese", listOf("portuguese", "portugal", "brasil", "brazil")),
        ContentLanguage("german", "German", listOf("german", "germany", "deutsch")),
        ContentLanguage("italian", "Italian", listOf("italian", "italy", "italia"))
    )

    fun next(current: String): ContentLanguage {
        // An unknown code is treated as the first option
        val index = options.indexOfFirst { it.code == current }.takeIf { it >= 0 } ?: 0
        // The index wraps, so "italian" at index 7 gives 8.mod(8) = 0, which is "all", and an
        // unknown code steps to "english".
        return options[(index + 1).mod(options.size)]
    }

    fun label(code: String): String {
        return options.firstOrNull { it.code == code }?.label ?: "All"
    }

    fun matches(code: String, vararg values: String): Boolean {
        val option = options.firstOrNull { it.code == code } ?: options.first()
        if (option.code == "all") return true
        // The values are joined with spaces and checked by substring rather than whole word, so
        // matches("english", "Sky Sports") is true through "sky".
        val haystack = values.joinToString(" ").lowercase()
        return option.words.any { haystack.contains(it.lowercase()) }
    }
}
