@file:JvmName("PersistentCookieStoreKt")

package de.ralvevel.android.core.api

import java.net.URI

internal fun URI.origin(): String =
    URI(scheme, null, host, port, null, null, null).toString()
