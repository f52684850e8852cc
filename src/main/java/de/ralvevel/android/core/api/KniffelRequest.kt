/*
 * Builds and checks the JSON body for one Kniffel write to a session detail. The data class holds
 * the turn data, with defaults for profile and contract version. body() checks the fixed fields,
 * the request id format and the revision first. It then adds only the fields that the chosen
 * action allows. RalveVelApi.writeKniffel posts the result together with kniffelRequestHeaders.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.core.model.KniffelCategory
import de.ralvevel.android.core.model.KniffelMode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Extra header that writeKniffel sends with every Kniffel body.
 */
val kniffelRequestHeaders: Map<String, String> = mapOf(
    "X-Ralvevel-Request" to "kniffel-turns-v1",
)

/**
 * The profile and contractVersion defaults must stay equal to the literals that body() requires;
 * if either side changes alone, every request throws before it is sent.
 */
@Serializable
data class KniffelRequest(
    val id: Int,
    val profile: String = "kniffel_schmidt_49203_standard_v1",
    @SerialName("contract_version") val contractVersion: String = "1.0",
    @SerialName("request_id") val requestId: String,
    @SerialName("expected_revision") val expectedRevision: String,
    val action: String,
    @SerialName("player_id") val playerId: Long? = null,
    val dice: List<Int>? = null,
    val category: KniffelCategory? = null,
    val mode: KniffelMode? = null,
    @SerialName("turn_id") val turnId: String? = null,
) {
    // Throws IllegalArgumentException when a require fails and IllegalStateException for an
    // unknown action. writeKniffel calls this before sending, so a rejected request never reaches
    // the server.
    fun body(): JsonObject {
        // Ids must stay within 2^53 - 1 so they survive as exact JSON numbers.
        require(id in 1L..9_007_199_254_740_991L)
        require(profile == "kniffel_schmidt_49203_standard_v1")
        require(contractVersion == "1.0")
        // request_id must be a UUID in lowercase, hyphenated 8-4-4-4-12 hex form; any uppercase
        // letter fails the match.
        require(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").matches(requestId))
        // The revision must have 1 to 256 characters and must not be blank: " " fails, "r1"
        // passes.
        require(expectedRevision.isNotBlank() && expectedRevision.length <= 256)

        return buildJsonObject {
            put("id", id)
            put("profile", profile)
            put("contract_version", contractVersion)
            put("request_id", requestId)
            put("expected_revision", expectedRevision)
            put("action", action)
            // The action decides which optional fields may be set. Appending needs player, dice,
            // category and mode and forbids turn_id; undoing needs only turn_id.
            when (action) {
                "append_kniffel_turn" -> {
                    // For example, dice [1,6,6,3,2] pass, while [0,2,3,4,5] or four dice fail.
                    // These checks also let the compiler smart-cast playerId, dice, category and
                    // mode to non-null in the puts below.
                    require(
                        playerId != null &&
                            playerId in 1L..9_007_199_254_740_991L &&
                            dice != null &&
                            dice.size == 5 &&
                            dice.all { it in 1..6 } &&
                            category != null &&
                            mode != null &&
                            turnId == null,
                    )
                    put("player_id", playerId)
                    put("dice", JsonArray(dice.map(::JsonPrimitive)))
                    // Category and mode are sent as their enum constant names.
                    put("category", category.name)
                    put("mode", mode.name)
                }
                "undo_kniffel_turn" -> {
                    require(
                        playerId == null &&
                            dice == null &&
                            category == null &&
                            mode == null &&
                            turnId != null &&
                            Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").matches(turnId),
                    )
                    put("turn_id", turnId)
                }
                else -> error("Unsupported Kniffel action")
            }
        }
    }
}
