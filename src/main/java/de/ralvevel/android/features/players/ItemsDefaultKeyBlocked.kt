/*
 * Returns null for any item, including null; `Nothing?` allows no other result.
 */
package de.ralvevel.android.features.players

object ItemsDefaultKeyBlocked : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
