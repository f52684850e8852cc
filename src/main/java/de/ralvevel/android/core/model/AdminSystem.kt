/*
 * Holds four text values in a kotlinx-serializable data class, each defaulting to empty.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

/**
 * The defaults let decoding succeed when the input leaves out any of these fields.
 */
@Serializable
data class AdminSystem(
    val php: String = "",
    val mysql: String = "",
    val timezone: String = "",
    val server: String = ""
)
