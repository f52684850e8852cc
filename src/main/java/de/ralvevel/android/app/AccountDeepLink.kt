/*
 * Pairs an account link kind with the token taken from the link's query.
 */
package de.ralvevel.android.app

data class AccountDeepLink(val kind: AccountDeepLinkKind, val token: String)
