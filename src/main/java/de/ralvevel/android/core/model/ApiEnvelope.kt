/*
 * Every field has a default, so a reply missing any of them still decodes. A missing ok reads as
 * false, which counts as failure.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wrapper of every JSON answer: `{"ok": true, "data": {…}, "meta": {"request_id": "…"}}`.
 * A reply with ok false or without data carries the server's error text and code instead.
 */
@Serializable
data class ApiEnvelope<T>(
    val ok: Boolean = false,
    val data: T? = null,
    val error: String? = null,
    val code: String? = null,
    val meta: ApiMeta? = null,
)

/**
 * A missing request_id decodes as null.
 */
@Serializable
data class ApiMeta(
    @SerialName("request_id") val requestId: String? = null,
)
