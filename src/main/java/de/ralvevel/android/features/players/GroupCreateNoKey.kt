/*
 * A key function that ignores its argument and always returns null.
 */
package de.ralvevel.android.features.players

internal object GroupCreateNoKey : (Any) -> Nothing? {
        override fun invoke(it: Any): Nothing? = null
    }
