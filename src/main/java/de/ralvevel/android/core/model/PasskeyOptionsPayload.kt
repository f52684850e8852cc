/*
 * Serializable wrapper whose required publicKey stays a raw JsonObject, without typed fields.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class PasskeyOptionsPayload(
    val publicKey: JsonObject,
)
