/*
 * Pairs a stored draft with the response text and decodes that text as a game-night or session
 * payload.
 */
package de.ralvevel.android.core.starts

import de.ralvevel.android.core.model.GameNightCreatePayload
import de.ralvevel.android.core.model.SessionStartPayload
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class StartResult(
    val draft: StartDraft,
    val data: String
) {
    /**
     * Unknown keys in the response are ignored.
     */
    private val json = Json { ignoreUnknownKeys = true }

    val isMeeting: Boolean get() = draft.path == "api/v1/game_nights.php"
    /**
     * Trimming the quotes lets both 7 and "7" yield 7, while a missing key throws.
     */
    val gameNightId: Int
        get() = (Json.parseToJsonElement(draft.payload) as JsonObject)
            .getValue("game_night_id")
            .toString()
            .trim('"')
            .toInt()

    fun night(): GameNightCreatePayload = json.decodeFromString(data)

    fun session(): SessionStartPayload = json.decodeFromString(data)
}
