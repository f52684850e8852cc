/*
 * Two serializable Kniffel modes; their lowercase constant names double as serialized values.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class KniffelMode {
    score,
    cross,
}
