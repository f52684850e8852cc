/*
 * Formats values for display, with numbers in the first configured locale, and picks a plural
 * quantity.
 */
package de.ralvevel.android.shared

import android.content.res.Resources

import java.text.NumberFormat

internal fun displayValue(resources: Resources, value: Any?): String {
    return when (value) {
        is Number -> NumberFormat.getNumberInstance(resources.configuration.locales[0]).format(value)
        else -> value.toString()
    }
}

internal fun displayQuantity(value: Number): Int {
    // Only exactly 1 or -1 yields 1; 0 or 1.5 yield 2.
    return if (value.toDouble() == 1.0 || value.toDouble() == -1.0) 1 else 2
}
