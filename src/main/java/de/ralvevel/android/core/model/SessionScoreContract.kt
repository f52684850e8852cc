package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

// Scoring metadata for a scored session. When both fields are omitted, it
// decodes as an empty contract.
@Serializable
data class SessionScoreContract(
    val revision: String = "",
    val profile: String? = null,
)
