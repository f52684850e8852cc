/*
 * Enumerates ten status constants in the order they are declared.
 */
package de.ralvevel.android.features.sessions

enum class KniffelStatus { Ready, Offline, Saved, Undone, Conflict, Uncertain, Invalid, StorageError, Unsupported, ReadOnly }
