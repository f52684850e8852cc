/*
 * Immutable description of one score sheet: display texts, quick-pick values and hints per field,
 * and an optional hint derived from the running total.
 */
package de.ralvevel.android.features.sessions

/**
 * summaryCaption falls back to guidance, and totalHint returns null for every total unless a
 * lambda is supplied.
 */
internal data class ScoreSheetProfileSpec(
    val title: String,
    val subtitle: String,
    val guidance: String,
    val family: String,
    val primaryUnit: String,
    val playerHint: String,
    val summaryCaption: String = guidance,
    val fieldQuickValues: Map<String, List<Int>> = emptyMap(),
    val fieldHints: Map<String, String> = emptyMap(),
    val totalHint: (Long) -> Pair<String, Boolean>? = { null }
)
