/*
 * Shared string constants holding the Kniffel version and profile identifiers.
 */
package de.ralvevel.android.core.model

const val KniffelVersion = "1.0"

const val KniffelProfile = "kniffel_schmidt_49203_standard_v1"
