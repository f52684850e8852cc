/*
 * Decodes a cup snapshot from JSON with snake_case keys; absent scalars become null, absent
 * standings or changes become empty lists, and each change stays an untyped JsonObject.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ConsoleCupState(
    @SerialName("profile_version") val profileVersion: Int? = null,
    @SerialName("round_limit") val roundLimit: Int? = null,
    @SerialName("finish_state") val finishState: String? = null,
    val standings: List<ConsoleCupStanding> = emptyList(),
    val changes: List<JsonObject> = emptyList(),
)
