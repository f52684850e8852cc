package de.ralvevel.android.features.sessions

private class ScoreWorkspaceItemType(
  private val items: List<*>,
) : (Int) -> Any? {
  // Items share a single content type; the lookup only checks the index.
  override fun invoke(index: Int): Any? {
    items[index]
    // Null is also what Compose uses when no content type is given.
    return null
  }
}
