/*
 * Five modes of the public auth area, with no data or behaviour.
 */
package de.ralvevel.android.features.auth

enum class PublicMode {
    Landing,
    Login,
    Register,
    ForgotPassword,
    ResendVerification,
}
