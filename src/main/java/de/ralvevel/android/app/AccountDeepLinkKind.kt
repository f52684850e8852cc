/*
 * Lists the two account actions that accountDeepLinkFrom maps link paths to.
 */
package de.ralvevel.android.app

enum class AccountDeepLinkKind {
    VerifyEmail,
    ChangeEmail,
}
