/*
 * Serializable field states; each lowercase constant name is its JSON string value.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class KniffelFieldStatus { open, scored, crossed }
