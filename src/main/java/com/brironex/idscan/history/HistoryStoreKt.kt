package com.brironex.idscan.history

import java.text.Collator
import java.text.Normalizer
import java.util.Locale
import kotlin.comparisons.then

fun filterHistory(
    entries: List<HistoryEntry>,
    query: String,
    byName: Boolean,
    locale: Locale,
): List<HistoryEntry> {
    // Accents are stripped and text lowercased on both sides, so "Café" matches "cafe". A blank
    // query matches every entry.
    val needle = query.trim().searchText()
    val filtered = entries.filter { it.result.fileName.searchText().contains(needle) }
    val newestFirst = compareByDescending<HistoryEntry> { it.createdAt }
        .thenBy { it.id }
    if (!byName) return filtered.sortedWith(newestFirst)
    // PRIMARY strength ignores case and accents. Equal names fall back to newest first, then id,
    // so the order is stable.
    val collator = Collator.getInstance(locale).apply { strength = Collator.PRIMARY }
    return filtered.sortedWith(compareBy<HistoryEntry> { collator.getCollationKey(it.result.fileName) }.then(newestFirst))
}

private val accents = Regex("\\p{M}+")

private fun String.searchText() =
    Normalizer.normalize(this, Normalizer.Form.NFD).replace(accents, "").lowercase(Locale.ROOT)
