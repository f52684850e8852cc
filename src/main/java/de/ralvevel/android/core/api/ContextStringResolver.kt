package de.ralvevel.android.core.api

import android.content.Context

/** Resolves string resources through the given Context. */
internal class ContextStringResolver(
    private val context: Context,
) : (Int) -> String {
    /**
     * value is a string resource id; an unknown id makes getString throw.
     */
    override fun invoke(value: Int): String = context.getString(value)
}
