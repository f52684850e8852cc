/*
 * Serializable state whose JSON values are the constant names playing and finished.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class KniffelFinish { playing, finished }
