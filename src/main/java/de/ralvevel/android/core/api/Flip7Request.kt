/*
 * Builds the JSON bodies that add or delete a Flip 7 round in a session. Each body carries
 * expected_revision, passed through requireScoreRevision.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.core.scoring.Flip7RoundEntry
import de.ralvevel.android.core.scoring.validationIssues
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

/** Header sent with Flip 7 round requests. */
val flip7RequestHeaders: Map<String, String> = mapOf("X-Ralvevel-Request" to "flip7-rounds-v1")

/** Request body for adding a validated Flip 7 round. */
fun flip7WriteBody(sessionId: Int, revision: String, round: Flip7RoundEntry): JsonObject {
    require(sessionId > 0)
    // The round is checked against its own players' ids, and only an empty issue list is accepted.
    // Any issue throws IllegalArgumentException before encoding.
    require(round.validationIssues(round.players.map { it.playerId }).isEmpty())
    return buildJsonObject {
        put("id", sessionId); put("action", "add_round"); put("expected_revision", requireScoreRevision(revision))
        // The whole round is serialized under flip7 with the default Json configuration.
        put("flip7", Json.encodeToJsonElement(round))
    }
}

/** Request body for deleting a Flip 7 round. */
fun flip7UndoBody(sessionId: Int, revision: String, roundId: Int): JsonObject {
    // Unlike the write body, no round validation happens here, and only positive ids are required.
    require(sessionId > 0 && roundId > 0)
    return buildJsonObject {
        put("id", sessionId); put("action", "delete_round"); put("round_id", roundId)
        put("expected_revision", requireScoreRevision(revision))
    }
}
