/*
 * Turns raw link strings into a session id or an account link, and returns null for anything
 * outside a fixed set of forms. Each public function parses with parseTrustedUri, checks scheme,
 * host and port, and then reads the query through strictQuery. Session ids always pass through
 * positiveId, and safePushDeepLink rebuilds a link from the id alone.
 */
package de.ralvevel.android.app

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

private val TrustedHosts = setOf("appsite.example", "www.appsite.example")
private val SessionQueryPaths = setOf("/session.php", "/session_detail.php", "/api/v1/session_detail.php")

fun sessionIdFromDeepLink(rawValue: String): Int? {
    val uri = parseTrustedUri(rawValue) ?: return null
    val scheme = uri.scheme?.lowercase()
    val host = uri.host?.lowercase()
    val path = uri.path.orEmpty().lowercase()
    val parameters = strictQuery(uri.rawQuery) ?: return null
    if (scheme == "ralvevel" && host == "session" && uri.port == -1) {
        val routePath = path.split('/').filter(String::isNotEmpty)
        val idValue = if (parameters.isEmpty() && routePath.size == 1) {
            routePath.single()
        } else if (routePath.isEmpty() && parameters.keys.singleOrNull() in setOf("", "session_id")) {
            parameters.values.single()
        } else {
            return null
        }
        return idValue.positiveId()
    }
    if (scheme == "https" && host in TrustedHosts && uri.port in setOf(-1, 443)) {
        // Only exactly two segments pass, so /sessions/42 gives 42. Paths such as /sessions/42/x,
        // or any query on these paths, give null.
        if (path.startsWith("/sessions/") && parameters.isEmpty()) {
            val routePath = path.split('/').filter(String::isNotEmpty)
            return if (routePath.size == 2 && routePath.first() == "sessions") routePath.last().positiveId() else null
        }
        if (path in SessionQueryPaths && parameters.size == 1) {
            val key = parameters.keys.single()
            return if (key in setOf("", "session_id")) parameters.values.single().positiveId() else null
        }
    }
    return null
}

fun accountDeepLinkFrom(rawValue: String): AccountDeepLink? {
    val uri = parseTrustedUri(rawValue) ?: return null
    val scheme = uri.scheme?.lowercase()
    val host = uri.host?.lowercase()
    if (scheme != "https" || host !in TrustedHosts || uri.port !in setOf(-1, 443)) return null
    val parameters = strictQuery(uri.rawQuery) ?: return null
    if (parameters.size != 1 || parameters.keys.single() != "token") return null
    // Whitespace is trimmed first, so a blank token rejects the link.
    val token = parameters.values.single().trim().ifEmpty { return null }
    val kind = when (uri.path.orEmpty().lowercase()) {
        "/api/v1/auth/verify_email.php", "/user/verify_email.php", "/verify.php" -> AccountDeepLinkKind.VerifyEmail
        "/user/change_email.php" -> AccountDeepLinkKind.ChangeEmail
        else -> null
    } ?: return null
    return AccountDeepLink(kind, token)
}

/**
 * Only the parsed numeric id is carried over into the rebuilt link, and null input gives null.
 */
fun safePushDeepLink(rawValue: String?): String? =
    rawValue?.let(::sessionIdFromDeepLink)?.let { "ralvevel://session/$it" }

/**
 * Parse failures become null. Links without a scheme, with user info or with a fragment are also
 * rejected.
 */
private fun parseTrustedUri(rawValue: String): URI? = runCatching { URI(rawValue.trim()) }.getOrNull()
    ?.takeIf { it.isAbsolute && it.rawUserInfo == null && it.rawFragment == null }

// Returns null for malformed pairs, empty keys or repeated keys.
private fun strictQuery(rawQuery: String?): Map<String, String>? {
    if (rawQuery.isNullOrEmpty()) return emptyMap()
    val result = LinkedHashMap<String, String>()
    // Keys are decoded and lowercased before the duplicate check, so a=1&A=2 is rejected. A pair
    // without '=' is rejected, while a= keeps an empty value.
    rawQuery.split('&').forEach { item ->
        val parts = item.split('=', limit = 2)
        if (parts.size != 2) return null
        val key = decode(parts[0]).lowercase()
        val value = decode(parts[1])
        if (key.isEmpty() || result.containsKey(key)) return null
        result[key] = value
    }
    return result
}

private fun decode(value: String): String = URLDecoder.decode(value, StandardCharsets.UTF_8.name())

/**
 * Only plain digits pass, so -3 and +3 fail. 0 fails the positive check, and digits beyond Int
 * range fail toIntOrNull.
 */
private fun String.positiveId(): Int? = takeIf { it.isNotEmpty() && it.all(Char::isDigit) }?.toIntOrNull()?.takeIf { it > 0 }
