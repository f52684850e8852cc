/*
 * Maps stored strings to theme preferences; null or unknown values fall back to System.
 */
package de.ralvevel.android.core.service

enum class ThemePreference(val storageValue: String) {
    System("system"),
    Light("light"),
    Dark("dark");

    companion object {
        fun fromStorage(value: String?): ThemePreference =
            entries.firstOrNull { it.storageValue == value } ?: System
    }
}
