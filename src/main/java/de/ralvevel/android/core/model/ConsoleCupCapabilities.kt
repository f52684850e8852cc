/*
 * Holds a cup scoring profile decoded from snake_case JSON keys by kotlinx.serialization, and
 * decides whether the app can run it. Every key is optional, but the profile counts as supported
 * only if all of them hold exactly one fixed set of values.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let JSON with missing keys still decode; a missing key leaves null or an empty list,
 * which then fails the support check.
 */
@Serializable
data class ConsoleCupCapabilities(
    @SerialName("profile_version") val profileVersion: Int? = null,
    @SerialName("min_points") val minPoints: Int? = null,
    @SerialName("max_points") val maxPoints: Int? = null,
    @SerialName("min_participants") val minParticipants: Int? = null,
    @SerialName("max_participants") val maxParticipants: Int? = null,
    @SerialName("empty_is_zero") val emptyIsZero: Boolean? = null,
    @SerialName("score_source") val scoreSource: String? = null,
    @SerialName("session_unit") val sessionUnit: String? = null,
    @SerialName("round_unit") val roundUnit: String? = null,
    @SerialName("ranking") val ranking: String? = null,
    @SerialName("participants_fixed") val participantsFixed: Boolean? = null,
    @SerialName("correction_mode") val correctionMode: String? = null,
    @SerialName("undo_mode") val undoMode: String? = null,
    @SerialName("automatic_rematch") val automaticRematch: Boolean? = null,
    @SerialName("start_idempotent") val startIdempotent: Boolean? = null,
    @SerialName("requires_expected_revision") val requiresExpectedRevision: Boolean? = null,
    @SerialName("min_rounds") val minRounds: Int? = null,
    @SerialName("max_rounds") val maxRounds: Int? = null,
    @SerialName("round_limit_optional") val roundLimitOptional: Boolean? = null,
    @SerialName("round_limit_presets") val roundLimitPresets: List<Int> = emptyList(),
) {
    /**
     * Has no backing field, so it is recomputed on each access and is not serialized.
     */
    val supported: Boolean
        get() {
            // `until` excludes its upper bound, so maxPoints must be 0 to 9999 and each
            // participant limit 2 to 16; a null maxPoints fails its range test. The explicit null
            // checks let the participant limits be compared as plain Ints, so 4 and 2 fails the
            // ordering test. The presets list must match in order, so [8, 4, 12, 24] fails.
            return profileVersion == 1 &&
                minPoints == 0 &&
                maxPoints in 0 until 10_000 &&
                minParticipants != null &&
                maxParticipants != null &&
                minParticipants in 2 until 17 &&
                maxParticipants in 2 until 17 &&
                minParticipants <= maxParticipants &&
                emptyIsZero == false &&
                scoreSource == "displayed_per_race_points" &&
                sessionUnit == "cup" &&
                roundUnit == "race" &&
                ranking == "competition_1_1_3" &&
                participantsFixed == true &&
                correctionMode == "replace_latest_same_id" &&
                undoMode == "journal_and_reopen" &&
                automaticRematch == false &&
                startIdempotent == false &&
                requiresExpectedRevision == true &&
                minRounds == 1 &&
                maxRounds == 99 &&
                roundLimitOptional == true &&
                roundLimitPresets == listOf(4, 8, 12, 24)
        }
}
