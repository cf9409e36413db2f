/*
 * Filters and orders series items against a search query. sortSeries scores every item with
 * rankSeries, drops those that score null, and sorts the rest by title rank, then language rank,
 * then their position in the input list. Titles are cleaned of region and year tags. Titles,
 * queries and metadata are all normalized to lowercase letters and digits separated by single
 * spaces before any comparison. Synopsis, genre and category text is checked only when no title or
 * alias matches.
 */
package com.dalbenex.app

import java.text.Normalizer
import java.util.Locale

object SearchRanker {
    fun sortSeries(
        query: String,
        items: List<SeriesItem>,
        categoryNameFor: (String) -> String
    ): List<SeriesItem> {
        // The item's index in the input list becomes providerIndex, so items with equal title and
        // language ranks keep their original relative order.
        return items.mapIndexedNotNull { index, item ->
            rankSeries(query, item, categoryNameFor(item.categoryId), index)?.let { item to it }
        }.sortedWith(
            compareBy<Pair<SeriesItem, SeriesScore>> { it.second.titleRank }
                .thenBy { it.second.languageRank }
                .thenBy { it.second.providerIndex }
        ).map { it.first }
    }

    fun rankSeries(query: String, item: SeriesItem, categoryName: String, providerIndex: Int): SeriesScore? {
        val normalizedQuery = normalize(query)
        if (normalizedQuery.isBlank()) {
            // A query that normalizes to empty, such as "  !! ", keeps every item at rank 0.
            // Ordering then rests on language rank and position. The raw name and aliases are used
            // here, so region tags still count.
            return SeriesScore(titleRank = 0, languageRank = languageRank(listOf(item.name) + item.titleAliases + categoryName), providerIndex = providerIndex)
        }

        val terms = normalizedQuery.split(" ").filter { it.isNotBlank() }
        val titleFields = (listOf(item.name) + item.titleAliases).filter { it.isNotBlank() }
        // Takes the best (lowest) rank over the name and every non-blank alias. It is null only
        // when no title field matches.
        val titleRank = titleFields.mapNotNull { titleFieldRank(normalizedQuery, terms, it) }.minOrNull()
        val metadataRank = if (titleRank == null && metadataMatches(normalizedQuery, terms, item, categoryName)) {
            5
        } else {
            null
        }
        // A metadata-only match ranks 5, below every title rank from 0 to 3. An item matching
        // nothing returns null, and sortSeries drops it.
        val rank = titleRank ?: metadataRank ?: return null

        return SeriesScore(
            titleRank = rank,
            languageRank = languageRank(titleFields + categoryName),
            providerIndex = providerIndex
        )
    }

    /**
     * For query "star", "Star Trek" gives 1 and "The Star" gives 2. For query "trek star", "Star
     * Trek" gives 3 through the all-terms check, because word order is ignored.
     */
    private fun titleFieldRank(query: String, terms: List<String>, title: String): Int? {
        val cleanTitle = cleanProviderTitle(title)
        if (cleanTitle.isBlank()) return null
        return when {
            cleanTitle == query -> 0
            cleanTitle.startsWith("$query ") -> 1
            cleanTitle.contains(" $query ") || cleanTitle.endsWith(" $query") -> 2
            terms.all { term -> cleanTitle.split(" ").contains(term) } -> 3
            else -> null
        }
    }

    private fun metadataMatches(query: String, terms: List<String>, item: SeriesItem, categoryName: String): Boolean {
        val metadata = normalize(listOf(item.synopsis, item.genre, categoryName).joinToString(" "))
        if (metadata.isBlank()) return false
        return metadata == query ||
            metadata.contains(" $query ") ||
            metadata.startsWith("$query ") ||
            metadata.endsWith(" $query") ||
            terms.all { term -> metadata.split(" ").contains(term) }
    }

    /**
     * Removes "|EN|"-style tags, bracketed years such as "(1999)", and bracketed country tags
     * before normalizing.
     */
    private fun cleanProviderTitle(value: String): String {
        var title = value
            .replace(Regex("(?i)\\|\\s*(EN|UK|US)\\s*\\|"), " ")
            .replace(Regex("(?i)[\\[(]\\s*(?:19|20)\\d{2}\\s*[\\])]"), " ")
            .replace(Regex("(?i)[\\[(]\\s*(EN|UK|US|USA|UNITED STATES|UNITED KINGDOM)\\s*[\\])]"), " ")
        // Repeats until nothing changes, so stacked prefixes are all removed. "EN - UK: Show"
        // becomes "UK: Show" on the first pass and "Show" on the second, and the third pass ends
        // the loop.
        do {
            val previous = title
            title = title.trim()
                .replace(Regex("(?i)^\\s*(EN|UK|US)\\s*[-:|]+\\s*"), "")
                .replace(Regex("(?i)^\\s*\\|\\s*(EN|UK|US)\\s*\\|\\s*"), "")
        } while (title != previous)
        return normalize(title)
    }

    private fun normalize(value: String): String {
        // NFD splits "é" into "e" plus a combining mark, which \p{Mn} then strips, so "Café"
        // becomes "cafe".
        val withoutAccents = Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
        return withoutAccents
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Works on unnormalized text, so a short tag counts only when it is delimited by whitespace, a
     * pipe or a bracket, as in "[EN]" or "|UK|". English or UK gives 0, US gives 1 and anything
     * else gives 2.
     */
    private fun languageRank(fields: List<String>): Int {
        val text = fields.joinToString(" ")
        val english = Regex("(?i)(^|[\\s|\\[(])EN($|[\\s|\\])])").containsMatchIn(text) ||
            Regex("(?i)\\bEnglish\\b").containsMatchIn(text) ||
            Regex("(?i)(^|[\\s|\\[(])UK($|[\\s|\\])])").containsMatchIn(text) ||
            Regex("(?i)\\bUnited Kingdom\\b").containsMatchIn(text)
        if (english) return 0
        val us = Regex("(?i)(^|[\\s|\\[(])US($|[\\s|\\])])").containsMatchIn(text) ||
            Regex("(?i)\\bUSA\\b").containsMatchIn(text) ||
            Regex("(?i)\\bUnited States\\b").containsMatchIn(text)
        return if (us) 1 else 2
    }

    /**
     * Lower is better in every field, and sortSeries compares the fields in declaration order.
     */
    data class SeriesScore(
        val titleRank: Int,
        val languageRank: Int,
        val providerIndex: Int
    )
}
