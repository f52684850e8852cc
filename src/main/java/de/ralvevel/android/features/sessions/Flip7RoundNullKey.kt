/*
 * A function object that returns null for every argument it receives.
 */
package de.ralvevel.android.features.sessions

object Flip7RoundNullKey : (Any?) -> Nothing? {

    override operator fun invoke(item: Any?): Nothing? = null
}
