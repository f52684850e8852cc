/*
 * Builds the add_round body from the session id, the action and the checked revision, merges in
 * the score profile's fields, and posts it through sendSessionDetail on the API's dispatcher.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.core.model.SessionDetailPayload
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Adds one round to a generic score sheet. fields carries the score profile's own inputs (scores,
 * winner_id, finisher_id, bids, tricks, Tichu fields …) beside id, action and the expected
 * revision; a stale revision is answered with 409.
 */
suspend fun RalveVelApi.addScoreRound(baseUrl: String, sessionId: Int, revision: String, fields: JsonObject): SessionDetailPayload =
    withContext(dispatcher) {
        // With Map plus, a key in fields that also appears above takes its value from fields. A
        // blank revision throws before anything is sent.
        val body = JsonObject(
            mapOf(
                "id" to JsonPrimitive(sessionId),
                "action" to JsonPrimitive("add_round"),
                "expected_revision" to JsonPrimitive(requireScoreRevision(revision)),
            ) + fields,
        )
        sendSessionDetail("api/v1/session_detail.php", baseUrl, body.toString(), null, "POST", emptyMap(), false)
    }
