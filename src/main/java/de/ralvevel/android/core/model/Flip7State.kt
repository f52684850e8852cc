/*
 * Kotlinx-serializable record of ruleset, revision, target, finish state and standings;
 * finishState maps the JSON key finish_state.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Flip7State(
    val ruleset: String,
    val revision: String,
    val target: Int,
    @SerialName("finish_state") val finishState: String,
    val standings: List<Flip7Standing>,
)
