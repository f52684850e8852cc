package de.ralvevel.android.features.sessions

private data class TichuOption(val id: String, val label: Int)
