/*
 * Turns the per-player sheet into a nested JSON object, adds the checked revision, and posts
 * save_sheet through sendSessionDetail on the API's dispatcher.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.core.model.SessionDetailPayload
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Saves the raw values of a category score sheet, per player id and category id; categories left
 * out are cleared. A stale revision is answered with 409.
 */
suspend fun RalveVelApi.saveScoreSheet(
    baseUrl: String,
    sessionId: Int,
    revision: String,
    values: Map<Int, Map<String, Int>>,
): SessionDetailPayload = withContext(dispatcher) {
    val body = buildJsonObject {
        put("id", sessionId)
        put("action", "save_sheet")
        put("expected_revision", requireScoreRevision(revision))
        // Player ids become string keys, because JSON object keys are strings. Example: {7: {"a":
        // 12}} becomes "values": {"7": {"a": 12}}.
        put("values", JsonObject(values.entries.associate { (playerId, entries) ->
            playerId.toString() to JsonObject(entries.mapValues { JsonPrimitive(it.value) })
        }))
    }
    sendSessionDetail("api/v1/session_detail.php", baseUrl, body.toString(), null, "POST", emptyMap(), false)
}
