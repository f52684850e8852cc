/*
 * Exception that carries a violation code as its message.
 */
package de.ralvevel.android.core.scoring

class KniffelViolation(val code: String) :
    IllegalArgumentException(code)
