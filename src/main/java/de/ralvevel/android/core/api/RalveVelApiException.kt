/*
 * Carries an API failure's kind, status, server code, request id and field errors; a separate
 * user-facing text, when given, replaces the localized message.
 */
package de.ralvevel.android.core.api

import de.ralvevel.android.core.model.ApiFieldError
import de.ralvevel.android.core.model.KniffelError

class RalveVelApiException(
    message: String,
    val kind: ApiFailureKind = ApiFailureKind.Client,
    val statusCode: Int? = null,
    val errorCode: String? = null,
    val requestId: String? = null,
    cause: Throwable? = null,
    val fieldErrors: List<ApiFieldError> = emptyList(),
    val kniffel: KniffelError? = null,
    private val userMessage: String? = null,
) : Exception(message, cause) {
    /**
     * Without userMessage, the constructor message is returned.
     */
    override fun getLocalizedMessage(): String? = userMessage ?: super.getLocalizedMessage()
}
