/*
 * Builds the JSON body for a console cup action and rejects invalid argument combinations with
 * IllegalArgumentException before anything is encoded.
 */
package de.ralvevel.android.core.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun consoleCupRequest(id: Int, revision: String, action: String, roundId: Int?, scores: Map<Int, Int>?): JsonObject {
    require(id > 0 && revision.isNotBlank())
    require(action in setOf("add_round", "update_round", "delete_round", "end"))
    // A roundId is given exactly for update_round and delete_round, so add_round with roundId 5
    // fails.
    require((roundId != null) == (action == "update_round" || action == "delete_round"))
    require(roundId == null || roundId > 0)
    // Scores are given exactly for add_round and update_round, so delete_round and end carry none.
    require((scores != null) == (action == "add_round" || action == "update_round"))
    // Scores need 2 to 16 entries, each with a positive key and a value from 0 to 9999.
    if (scores != null) { require(scores.size in 2..16); require(scores.all { (k, v) -> k > 0 && v in 0 until 10_000 }) }
    return buildJsonObject { put("id", id); put("action", action); put("profile_version", 1); put("expected_revision", revision); if(roundId!=null)put("round_id", roundId); if(scores!=null)put("scores", JsonObject(scores.mapKeys{it.key.toString()}.mapValues{JsonPrimitive(it.value)})) }
}
