/*
 * Implements a cookie store that answers lookups from an in-memory CookieManager store and mirrors
 * every live cookie as a StoredCookie in a linked map. After each change, that map is turned into
 * JSON, encrypted with an AES/GCM key held in the Android Keystore, and written to private
 * SharedPreferences. The constructor restores that payload, so cookies survive process restarts; a
 * payload that cannot be decrypted or parsed is thrown away whole. All public methods synchronize
 * on the instance, and the read methods first purge expired cookies from both stores, rewriting
 * preferences only when something was removed.
 */
package de.ralvevel.android.core.api

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.net.CookieManager
import java.net.CookieStore
import java.net.HttpCookie
import java.net.URI
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

class PersistentCookieStore(context: Context) : CookieStore {
    /**
     * In-memory store from a fresh CookieManager; it is the only source that get, getCookies and
     * getURIs read from.
     */
    private val delegate = CookieManager().cookieStore
    private val preferences: SharedPreferences = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
    /**
     * Keyed by domain|path|name without the origin, so re-adding the same triple from another
     * origin replaces the earlier entry; this map, not the delegate, is what gets persisted.
     */
    private val entries = linkedMapOf<String, StoredCookie>()
    private val crypto = CookieCrypto()

    init {
        restore()
    }

    @Synchronized
    override fun add(uri: URI?, cookie: HttpCookie) {
        purgeExpired()
        // Cookies without a URI are neither stored nor handed to the delegate, and nothing is
        // persisted.
        val origin = uri?.origin() ?: return
        val stored = StoredCookie.from(origin, cookie)
        val key = stored.key()
        // A Max-Age of 0 yields an expiry equal to the creation time, which isExpired already
        // treats as expired, so a server's delete instruction removes the entry instead of storing
        // it.
        if (stored.isExpired()) {
            entries.remove(key)
            delegate.remove(uri, cookie)
        } else {
            entries[key] = stored
            delegate.add(uri, cookie)
        }
        persist()
    }

    @Synchronized
    override fun get(uri: URI): List<HttpCookie> {
        purgeExpiredAndPersistIfNeeded()
        return delegate.get(uri)
    }

    @Synchronized
    override fun getCookies(): List<HttpCookie> {
        purgeExpiredAndPersistIfNeeded()
        return delegate.cookies
    }

    @Synchronized
    override fun getURIs(): List<URI> {
        purgeExpiredAndPersistIfNeeded()
        return delegate.urIs
    }

    @Synchronized
    override fun remove(uri: URI?, cookie: HttpCookie): Boolean {
        // With a null URI the origin is null, which matches treats as a wildcard, so entries with
        // this name, domain and path are dropped for every origin.
        val removed = delegate.remove(uri, cookie)
        val origin = uri?.origin()
        entries.entries.removeAll { (_, stored) -> stored.matches(origin, cookie) }
        persist()
        return removed
    }

    @Synchronized
    override fun removeAll(): Boolean {
        // Computed before clearing, so it reports whether anything existed; the payload removal is
        // committed synchronously.
        val changed = entries.isNotEmpty() || delegate.cookies.isNotEmpty()
        entries.clear()
        delegate.removeAll()
        preferences.edit().remove(PayloadKey).commit()
        return changed
    }

    private fun restore() {
        val payload = preferences.getString(PayloadKey, null) ?: return
        // Any exception from decryption, JSON parsing or URI construction ends up in restored as a
        // failure instead of escaping the constructor.
        val restored = runCatching {
            val array = JSONArray(crypto.decrypt(payload))
            for (index in 0 until array.length()) {
                val stored = StoredCookie.fromJson(array.getJSONObject(index))
                if (!stored.isExpired()) {
                    entries[stored.key()] = stored
                    delegate.add(URI(stored.origin), stored.toHttpCookie())
                }
            }
        }
        // Entries restored before the failure are rolled back and the unreadable payload deleted,
        // so the store starts empty rather than half-filled.
        if (restored.isFailure) {
            entries.clear()
            delegate.removeAll()
            preferences.edit().remove(PayloadKey).commit()
        }
    }

    private fun persist() {
        val array = JSONArray()
        // Entries that expired since the last purge are left out of the payload but stay in the
        // map until purgeExpired runs.
        entries.values.filterNot { it.isExpired() }.forEach { array.put(it.toJson()) }
        // An empty list deletes the key instead of saving an encrypted empty array, so a later
        // restore returns early.
        if (array.length() == 0) {
            preferences.edit().remove(PayloadKey).commit()
        } else {
            preferences.edit().putString(PayloadKey, crypto.encrypt(array.toString())).commit()
        }
    }

    private fun purgeExpiredAndPersistIfNeeded() {
        if (purgeExpired()) persist()
    }

    private fun purgeExpired(): Boolean {
        // filterValues builds a separate map, so removing from entries while walking these keys
        // does not modify the collection being iterated.
        val expiredKeys = entries.filterValues { it.isExpired() }.keys
        if (expiredKeys.isEmpty()) return false
        expiredKeys.forEach { key ->
            val stored = entries.remove(key) ?: return@forEach
            delegate.remove(URI(stored.origin), stored.toHttpCookie())
        }
        return true
    }

    private class CookieCrypto {
        fun encrypt(value: String): String {
            // A new cipher is initialized without an IV, so the keystore supplies a fresh random
            // one each call; the result has the form base64(iv):base64(ciphertext with tag).
            val cipher = Cipher.getInstance(Transformation)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey())
            val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            return Base64.encodeToString(
                cipher.iv,
                Base64.NO_WRAP
            ) + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP)
        }

        fun decrypt(value: String): String {
            // Only the first colon splits; Base64 output contains no colon, so valid payloads
            // always yield exactly two parts.
            val parts = value.split(':', limit = 2)
            require(parts.size == 2) { "Invalid encrypted cookie payload." }
            val cipher = Cipher.getInstance(Transformation)
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey(),
                GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP))
            )
            return cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)).toString(Charsets.UTF_8)
        }

        private fun secretKey(): SecretKey {
            // The key is created once under KeyAlias and reused on later calls; if it is ever
            // lost, existing payloads can no longer be decrypted.
            val keyStore = KeyStore.getInstance(AndroidKeyStore).apply { load(null) }
            (keyStore.getKey(KeyAlias, null) as? SecretKey)?.let { return it }
            val generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, AndroidKeyStore)
            generator.init(
                KeyGenParameterSpec.Builder(
                    KeyAlias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build(),
            )
            return generator.generateKey()
        }
    }

    private data class StoredCookie(
        val origin: String,
        val name: String,
        val value: String,
        val domain: String?,
        val path: String?,
        val secure: Boolean,
        val httpOnly: Boolean,
        val version: Int,
        val expiresAtMillis: Long?,
    ) {
        /**
         * A missing domain or path becomes an empty segment, so domain a.com, no path and name sid
         * give "a.com||sid".
         */
        fun key(): String = "${domain.orEmpty()}|${path.orEmpty()}|$name"

        /**
         * A null expiry marks a session cookie, which never expires here; an expiry equal to now
         * already counts as expired.
         */
        fun isExpired(now: Long = System.currentTimeMillis()): Boolean =
            expiresAtMillis != null && expiresAtMillis <= now

        fun matches(candidateOrigin: String?, cookie: HttpCookie): Boolean =
            name == cookie.name &&
                    domain.orEmpty() == cookie.domain.orEmpty() &&
                    path.orEmpty() == cookie.path.orEmpty() &&
                    (candidateOrigin == null || origin == candidateOrigin)

        fun toHttpCookie(): HttpCookie = HttpCookie(name, value).apply {
            this.domain = this@StoredCookie.domain
            this.path = this@StoredCookie.path
            this.secure = this@StoredCookie.secure
            this.isHttpOnly = this@StoredCookie.httpOnly
            this.version = this@StoredCookie.version
            // Remaining lifetime is rounded up to whole seconds: 1,500 ms left gives (1500 + 999)
            // / 1000 = 2, an expiry already past gives 0, and session cookies get -1.
            maxAge = expiresAtMillis?.let {
                ((it - System.currentTimeMillis()).coerceAtLeast(0L) + 999L) / 1_000L
            } ?: -1L
        }

        fun toJson(): JSONObject = JSONObject()
            .put("origin", origin)
            .put("name", name)
            .put("value", value)
            .put("domain", domain)
            .put("path", path)
            .put("secure", secure)
            .put("httpOnly", httpOnly)
            .put("version", version)
            .put("expiresAtMillis", expiresAtMillis)

        companion object {
            fun from(origin: String, cookie: HttpCookie): StoredCookie = StoredCookie(
                origin = origin,
                name = cookie.name,
                value = cookie.value,
                domain = cookie.domain,
                path = cookie.path,
                secure = cookie.secure,
                httpOnly = cookie.isHttpOnly,
                version = cookie.version,
                // Session cookies (negative Max-Age) get no expiry; others are capped at MaxCookieAgeSeconds.
                expiresAtMillis = cookie.maxAge.takeIf { it >= 0L }?.let {
                    // A Max-Age of 3,600 stored at time T gives T + 3,600,000 ms; the cap of
                    // 31,536,000 seconds keeps the product far from Long overflow for huge Max-Age
                    // values.
                    System.currentTimeMillis() + minOf(
                        it,
                        MaxCookieAgeSeconds
                    ) * 1_000L
                },
            )

            // org.json drops keys put with a null value, so absent domain, path or expiry read
            // back as "" or missing and are mapped to null again here.
            fun fromJson(json: JSONObject): StoredCookie = StoredCookie(
                origin = json.getString("origin"),
                name = json.getString("name"),
                value = json.getString("value"),
                domain = json.optString("domain").takeUnless { it.isBlank() || it == "null" },
                path = json.optString("path").takeUnless { it.isBlank() || it == "null" },
                secure = json.optBoolean("secure"),
                httpOnly = json.optBoolean("httpOnly"),
                version = json.optInt("version"),
                expiresAtMillis = json.takeIf { it.has("expiresAtMillis") && !it.isNull("expiresAtMillis") }
                    ?.optLong("expiresAtMillis"),
            )
        }
    }

    private companion object {
        const val PreferencesName = "ralvevel_session"
        const val PayloadKey = "encrypted_cookies"
        const val AndroidKeyStore = "AndroidKeyStore"
        const val KeyAlias = "de.ralvevel.android.session.cookies"
        const val Transformation = "AES/GCM/NoPadding"
        /**
         * 365 days, 31,536,000 seconds.
         */
        const val MaxCookieAgeSeconds = 365L * 24L * 60L * 60L
    }
}

internal fun URI.origin(): String =
    URI(scheme, null, host, port, null, null, null).toString()
