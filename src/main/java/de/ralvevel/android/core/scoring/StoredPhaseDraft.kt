/*
 * Serializable phase round draft with scope, revision and blocked flag.
 */
package de.ralvevel.android.core.scoring

import kotlinx.serialization.Serializable

@Serializable
data class StoredPhaseDraft(
  val scope: PhaseDraftScope,
  val draft: PhaseRoundDraft,
  val revision: String,
  val blocked: Boolean,
  val version: Int = 1,
) {
  init {
    // Other versions throw IllegalArgumentException.
    require(version == 1) { "Unsupported draft version" }
  }
}
