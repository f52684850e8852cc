/*
 * Gives every category item in the list the same null content type.
 */
package de.ralvevel.android.features.sessions

private data object KniffelCategoryContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
