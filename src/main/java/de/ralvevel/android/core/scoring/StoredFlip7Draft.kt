/*
 * Wraps a Flip7 draft with its scope, revision, blocked flag and session snapshot for
 * serialization; construction fails unless ruleset and version equal their defaults.
 */
package de.ralvevel.android.core.scoring

import de.ralvevel.android.core.model.SessionDetailPayload
import kotlinx.serialization.Serializable

@Serializable
public data class StoredFlip7Draft(
    public val scope: PhaseDraftScope,
    public val draft: Flip7Draft,
    public val revision: String,
    public val blocked: Boolean,
    public val snapshot: SessionDetailPayload,
    public val ruleset: String = Flip7Ruleset,
    public val version: Int = 1,
) {
    /**
     * A failed require throws IllegalArgumentException, so decoding a stored record with another
     * version also fails.
     */
    init {
        // Only the standard-rounds ruleset in its first version is accepted.
        require(version == 1 && ruleset == Flip7Ruleset) { "Unsupported draft version" }
    }
}
