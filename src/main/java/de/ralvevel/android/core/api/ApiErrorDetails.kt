package de.ralvevel.android.core.api

import de.ralvevel.android.core.model.ApiFieldError
import de.ralvevel.android.core.model.KniffelError

/** Error details parsed from an API failure response. */
data class ApiErrorDetails(
    val message: String?,
    val code: String?,
    val requestId: String?,
    val fieldErrors: List<ApiFieldError> = emptyList(),
    val kniffel: KniffelError? = null
)
