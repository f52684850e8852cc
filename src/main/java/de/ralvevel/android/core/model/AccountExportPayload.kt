/*
 * Wraps an arbitrary JSON object, serialized under the key "export".
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AccountExportPayload(
    val export: JsonObject,
)
