/*
 * Enumerates eleven status constants in the order declared.
 */
package de.ralvevel.android.features.sessions

enum class Flip7Status { Ready, Offline, Conflict, Checking, Saved, Undone, StorageError, ServerError, Invalid, ReadOnly, Unsupported }
