/*
 * Turns a key function that needs both index and item into a key lookup by index alone.
 */
package de.ralvevel.android.features.sessions

private class ScoreWorkspaceItemKey(
  private val key: (Int, Any?) -> Any,
  private val items: List<*>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
