/*
 * Client side of the RalveVel HTTP API. Top-level helpers pick an upload image type, write
 * multipart bodies, match cookie domains, classify statuses and parse error bodies. RalveVelApi
 * offers one suspend method per server action: it builds the JSON body and hands path, base URL,
 * body, method and headers to a transport helper, often after switching to the IO dispatcher.
 * Failures are turned into RalveVelApiException by httpException and asApiException. initialize
 * must run before shared is read; it installs the process-wide cookie handler that carries the
 * session. Logout drops the host cookies and raises accountEpoch.
 */
package de.ralvevel.android.core.api

import android.content.Context
import android.net.Uri
import androidx.annotation.StringRes
import de.ralvevel.android.R
import de.ralvevel.android.core.model.AccountExportPayload
import de.ralvevel.android.core.model.AdminPayload
import de.ralvevel.android.core.model.ApiEnvelope
import de.ralvevel.android.core.model.ApiFieldError
import de.ralvevel.android.core.model.AppVersionPayload
import de.ralvevel.android.core.model.CompetitionPayload
import de.ralvevel.android.core.model.DashboardPayload
import de.ralvevel.android.core.model.EmailChangePayload
import de.ralvevel.android.core.model.EmailVerificationPayload
import de.ralvevel.android.core.model.EmptyPayload
import de.ralvevel.android.core.model.FriendsPayload
import de.ralvevel.android.core.model.GameDetailPayload
import de.ralvevel.android.core.model.GameNightAwardPayload
import de.ralvevel.android.core.model.GameNightCreatePayload
import de.ralvevel.android.core.model.GameNightDetailPayload
import de.ralvevel.android.core.model.GameNightMomentsPayload
import de.ralvevel.android.core.model.GameNightsPayload
import de.ralvevel.android.core.model.GameRequestMutationPayload
import de.ralvevel.android.core.model.GameRequestsPayload
import de.ralvevel.android.core.model.GamesPayload
import de.ralvevel.android.core.model.KniffelError
import de.ralvevel.android.core.model.LoginPayload
import de.ralvevel.android.core.model.ModerationPayload
import de.ralvevel.android.core.model.PasskeyOptionsPayload
import de.ralvevel.android.core.model.PhaseJournalSnapshot
import de.ralvevel.android.core.model.PhaseJournalWriteRequest
import de.ralvevel.android.core.model.PhaseJournalWriteResult
import de.ralvevel.android.core.model.PhaseRoundEntry
import de.ralvevel.android.core.model.PlayerDetailPayload
import de.ralvevel.android.core.model.PlayerGroupsPayload
import de.ralvevel.android.core.model.PlayerPayload
import de.ralvevel.android.core.model.PlayersPayload
import de.ralvevel.android.core.model.SecurityStatusPayload
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.model.SessionStartPayload
import de.ralvevel.android.core.model.SessionsPayload
import de.ralvevel.android.core.model.StatsPayload
import de.ralvevel.android.core.model.TeamsPayload
import de.ralvevel.android.core.model.TwoFactorSetupPayload
import de.ralvevel.android.core.model.UserPayload
import de.ralvevel.android.core.scoring.Flip7RoundEntry
import de.ralvevel.android.core.service.deleteAccountWithCleanup
import de.ralvevel.android.core.starts.StartDraft
import de.ralvevel.android.core.starts.StartDraftHandle
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Drops parameters and case, so "IMAGE/PNG; charset=x" gives png. Null or any other type,
 * image/gif included, falls back to image/jpeg with extension jpg.
 */
fun normalizedUploadImageType(rawMimeType: String?): UploadImageType =
    when (rawMimeType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)) {
        "image/png" -> UploadImageType(mimeType = "image/png", extension = "png")
        "image/webp" -> UploadImageType(mimeType = "image/webp", extension = "webp")
        "image/jpeg", "image/jpg" -> UploadImageType(mimeType = "image/jpeg", extension = "jpg")
        else -> UploadImageType(mimeType = "image/jpeg", extension = "jpg")
    }

/**
 * Writes a multipart/form-data body in this order: one part per contract field, the file part,
 * then the closing boundary. The file part is named by fileField, and its file name is the stem
 * plus the extension. The caller's Content-Type header must name the same boundary. The input is
 * read to its end but not closed here. Example: the player contract with png gives a player_id
 * part and then filename "player-avatar.png".
 */
fun writeMediaUploadBody(
    output: OutputStream,
    boundary: String,
    contract: MediaUploadContract,
    imageType: UploadImageType,
    input: InputStream,
) {
    contract.fields.forEach { (name, value) ->
        output.write("--$boundary\r\n".toByteArray())
        // The empty line after the header separates it from the field value.
        output.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray())
        // toByteArray with no argument encodes in UTF-8.
        output.write(value.toByteArray())
        output.write("\r\n".toByteArray())
    }

    output.write("--$boundary\r\n".toByteArray())
    output.write(
        (
            "Content-Disposition: form-data; name=\"${contract.fileField}\"; " +
                "filename=\"${contract.fileNameStem}.${imageType.extension}\"\r\n"
            ).toByteArray(),
    )
    // The blank line after Content-Type starts the raw image bytes.
    output.write("Content-Type: ${imageType.mimeType}\r\n\r\n".toByteArray())
    // Streams the image through a buffer instead of loading the whole file.
    input.copyTo(output)
    // CRLF ends the file part. The boundary followed by "--" marks the end of the body.
    output.write("\r\n--$boundary--\r\n".toByteArray())
}

/**
 * Decides whether a cookie belongs to a host, used by clearCookiesForHost.
 */
fun cookieDomainMatchesHost(host: String, cookieDomain: String?): Boolean {
    val normalizedHost = host.trim().lowercase(Locale.ROOT)
    val normalizedDomain = cookieDomain.orEmpty().trim().lowercase(Locale.ROOT)
    // A blank or null domain, or a blank host, matches nothing, so such cookies are never removed
    // here.
    if (normalizedHost.isEmpty() || normalizedDomain.isEmpty()) return false
    // Match on whole labels, ignoring case: host "api.x.y" matches domain "x.y" and "api.x.y", but
    // not "i.x.y".
    return normalizedHost == normalizedDomain || normalizedHost.endsWith(".$normalizedDomain")
}

/**
 * Sorts an HTTP status into an ApiFailureKind for callers that react to it.
 */
fun apiFailureKindForStatus(statusCode: Int): ApiFailureKind =
    when {
        statusCode == 401 -> ApiFailureKind.Unauthorized
        statusCode == 403 -> ApiFailureKind.Forbidden
        // The two checks above come first; otherwise 401 and 403 would land in the general 4xx
        // range as Client.
        statusCode in 400..499 -> ApiFailureKind.Client
        else -> ApiFailureKind.Server
    }

/**
 * Never throws. Text that is not JSON yields details without message, code or request id. JSON
 * that is not an object gives the same result, because every lookup on a null root gives null.
 */
fun parseApiErrorDetails(responseBody: String): ApiErrorDetails =
    runCatching {
        val root = Json.parseToJsonElement(responseBody) as? JsonObject

        // The top-level "error" string wins over "message", and blank values are skipped:
        // {"error":"","message":"Nope"} gives "Nope". An "error" that is an object is no primitive
        // and is read further down.
        val message = sequenceOf("error", "message")
            .mapNotNull { key -> (root?.get(key) as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() } }
            .firstOrNull()

        // The code is kept only when it is non-blank.
        val code = (root?.get("code") as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }

        val meta = root?.get("meta") as? JsonObject
        // The request id is read only from meta.request_id, never from the top level.
        val requestId = (meta?.get("request_id") as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }

        // Field errors need both a field and a message; other entries are dropped. A player_id
        // that is not an integer becomes null. A missing array gives an empty list.
        val fieldErrors = (root?.get("field_errors") as? JsonArray)?.mapNotNull { element ->
            val obj = element as? JsonObject
            val field = (obj?.get("field") as? JsonPrimitive)?.content
            val fieldMessage = (obj?.get("message") as? JsonPrimitive)?.content
            val playerId = (obj?.get("player_id") as? JsonPrimitive)?.content?.toIntOrNull()
            if (field != null && fieldMessage != null) ApiFieldError(field, playerId, fieldMessage) else null
        } ?: emptyList()

        // Kniffel details may sit inside the "error" object or at the top level.
        val errorObject = root?.get("error") as? JsonObject
        val kniffelElement = (errorObject?.get("kniffel") ?: root?.get("kniffel"))
        // A kniffel block that does not fit KniffelError is ignored instead of failing the whole
        // parse.
        val kniffel = kniffelElement?.let {
            runCatching { Json.decodeFromJsonElement(KniffelError.serializer(), it) }.getOrNull()
        }

        // Falls back to the message inside an error object, so {"error":{"message":"Locked"}}
        // gives "Locked".
        val resolvedMessage = message ?: (errorObject?.get("message") as? JsonPrimitive)?.content
        ApiErrorDetails(resolvedMessage, code, requestId, fieldErrors, kniffel)
    }.getOrElse {
        ApiErrorDetails(message = null, code = null, requestId = null)
    }

/**
 * Client of the RalveVel JSON API. Every member takes the server base URL as AppSettings holds it
 * and runs one of the transport helpers of this package with its method, path and JSON body. The
 * session cookie lives in the cookie store that initialize installs.
 */
class RalveVelApi private constructor(
    private val strings: ContextStringResolver,
    private val cookieManager: CookieManager,
) {
    /**
     * Unknown keys are ignored, so new fields from the server do not break decoding into the
     * payload classes.
     */
    internal val json: Json = Json { ignoreUnknownKeys = true }
    /**
     * The dispatcher the suspend methods switch to before blocking HttpURLConnection work.
     */
    internal val dispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * logout raises this by one after dropping the host cookies; the public view is the read-only
     * accountEpoch.
     */
    internal val mutableAccountEpoch = MutableStateFlow(0)

    /** Counts account changes (logout, deletion); start drafts compare it to notice a switch. */
    val accountEpoch: StateFlow<Int> = mutableAccountEpoch.asStateFlow()

    // Transport plumbing used by the helpers, in both the call forms they use.

    internal fun makeUrl(path: String, baseUrl: String?): URL {
        // Joins base and path with exactly one slash: a base ending in "/app/" and the path
        // "/api/v1/me.php" give ".../app/api/v1/me.php". A null base throws
        // IllegalArgumentException "No server address". A malformed base throws
        // MalformedURLException, which is an IOException, so asApiException reports it as Network.
        val base = requireNotNull(baseUrl) { "No server address" }.trim().trimEnd('/')
        return URL(base + "/" + path.trimStart('/'))
    }

    /**
     * This receiver form has the same JVM signature, (String, String?), as makeUrl above, so it
     * needs its own JVM name; the other receiver forms below are named for the same reason.
     */
    @JvmName("makeUrlOf")
    internal fun String.makeUrl(baseUrl: String?): URL = makeUrl(this, baseUrl)

    internal fun applyTimeouts(connection: HttpURLConnection) {
        // 15 s to connect and 30 s of silence while reading. A read that runs out throws
        // SocketTimeoutException, which asApiException maps to Timeout.
        connection.connectTimeout = ConnectTimeoutMillis
        connection.readTimeout = ReadTimeoutMillis
    }

    @JvmName("applyTimeoutsTo")
    internal fun HttpURLConnection.applyTimeouts() = applyTimeouts(this)

    /**
     * Device locale as a BCP 47 tag, for example de-DE.
     */
    internal fun languageTag(): String = Locale.getDefault().toLanguageTag()

    /** Reads the body, the error body for statuses from 400 on; "" when there is none. */
    internal fun readResponse(connection: HttpURLConnection): String {
        // Reading responseCode sends the request if it has not gone out yet. errorStream can be
        // null for an empty error body, which also gives "".
        val stream = if (connection.responseCode >= 400) connection.errorStream else connection.inputStream
        // use closes the reader, and with it the stream, after reading.
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    }

    @JvmName("readResponseOf")
    internal fun HttpURLConnection.readResponse(): String = readResponse(this)

    /**
     * strings is invoked like a function with the resource id.
     */
    internal fun localizedText(@StringRes id: Int): String = strings(id)

    /**
     * A local text for failures the server cannot word (no connection, timeout, unreadable
     * answer); null for the others, so the server's own message stays in front.
     */
    internal fun localizedFailure(kind: ApiFailureKind, code: String?): String? = when (kind) {
        // Network failures and timeouts show the same connection text.
        ApiFailureKind.Network, ApiFailureKind.Timeout -> localizedText(R.string.shell_connection_failed)
        ApiFailureKind.InvalidResponse -> localizedText(R.string.api_invalid_response)
        else -> null
    }

    @JvmName("localizedFailureOf")
    internal fun ApiFailureKind.localizedFailure(code: String?): String? = localizedFailure(this, code)

    /**
     * Builds the exception for a failed HTTP status. It takes the server's message, or a generic
     * text when the body has none, and adds code, request id, field errors and Kniffel details.
     * apiFailureKindForStatus never yields Network, Timeout or InvalidResponse, so userMessage is
     * null here. Example: 409 with {"error":"Stale"} gives kind Client and message "Stale".
     */
    internal fun httpException(status: Int, body: String): RalveVelApiException {
        val details = parseApiErrorDetails(body)
        val kind = apiFailureKindForStatus(status)
        return RalveVelApiException(
            message = details.message ?: localizedText(R.string.api_unexpected_response),
            kind = kind,
            statusCode = status,
            errorCode = details.code,
            requestId = details.requestId,
            fieldErrors = details.fieldErrors,
            kniffel = details.kniffel,
            userMessage = localizedFailure(kind, details.code),
        )
    }

    @JvmName("httpExceptionFor")
    internal fun Int.httpException(body: String): RalveVelApiException = httpException(this, body)

    /**
     * Cancellation and RalveVelApiException pass through unchanged; anything else becomes a
     * RalveVelApiException of the matching kind.
     */
    internal fun asApiException(error: Throwable): Throwable = when (error) {
        is CancellationException, is RalveVelApiException -> error
        is SocketTimeoutException -> failure(ApiFailureKind.Timeout, error)
        is IOException -> failure(ApiFailureKind.Network, error)
        is SerializationException -> failure(ApiFailureKind.InvalidResponse, error)
        else -> RalveVelApiException(
            error.message ?: localizedText(R.string.api_unexpected_response),
            ApiFailureKind.Client,
            cause = error,
        )
    }

    /**
     * Receiver form of asApiException. In that when, SocketTimeoutException is checked before
     * IOException because it is itself an IOException; swapping the two would report timeouts as
     * Network. Example: a refused connection becomes Network with the connection text, and a
     * malformed answer becomes InvalidResponse.
     */
    @JvmName("asApiExceptionOf")
    internal fun Throwable.asApiException(): Throwable = asApiException(this)

    /**
     * The cause's own message, when present, becomes the technical message; the localized text
     * always goes to userMessage for display.
     */
    private fun failure(kind: ApiFailureKind, error: Throwable): RalveVelApiException {
        val text = localizedFailure(kind, null) ?: localizedText(R.string.api_unexpected_response)
        return RalveVelApiException(error.message ?: text, kind, cause = error, userMessage = text)
    }

    /** Drops the cookies whose domain covers host, e.g. the session of a deleted account. */
    internal fun clearCookiesForHost(host: String) {
        val store = cookieManager.cookieStore
        // filter builds a separate list, so removing cookies does not change the list being
        // walked.
        store.cookies.filter { cookieDomainMatchesHost(host, it.domain) }.forEach { store.remove(null, it) }
    }

    /**
     * Builds a JSON object with the builder DSL and returns its text. put with a null value writes
     * JSON null, so optional fields such as birthdate or two_factor_code are sent as null, not
     * left out.
     */
    private fun body(build: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit): String =
        buildJsonObject(build).toString()

    /**
     * Encodes ids as a JSON array of numbers: [3, 7] becomes [3,7].
     */
    private fun ids(values: List<Int>): JsonArray = JsonArray(values.map { JsonPrimitive(it) })

    /**
     * Form-encodes a query value: a space becomes "+" and "&" becomes "%26".
     */
    private fun query(value: String): String = URLEncoder.encode(value, "UTF-8")

    // App version and account

    suspend fun appVersion(baseUrl: String): AppVersionPayload = withContext(dispatcher) {
        request<AppVersionPayload>("api/v1/app_version.php?platform=android", baseUrl, null, null, "GET", emptyMap(), true)
    }

    suspend fun me(baseUrl: String): UserPayload = withContext(dispatcher) {
        // Reads the profile through the same helper as updateMe, as a GET without a body.
        sendUpdateMe("api/v1/me.php", baseUrl, null, null, "GET", emptyMap(), true)
    }

    suspend fun login(email: String, password: String, baseUrl: String): LoginPayload =
        sendLogin("api/v1/auth/login.php", baseUrl, body { put("email", email); put("password", password) }, null, "POST", emptyMap(), false)

    /** fields are sent as they are, e.g. first_name, last_name, nickname, email, password … */
    suspend fun register(fields: Map<String, String>, baseUrl: String): EmptyPayload = withContext(dispatcher) {
        // Each value goes out as a JSON string, exactly as given; nothing is checked on the
        // client.
        sendRegister("api/v1/auth/register.php", baseUrl, JsonObject(fields.mapValues { JsonPrimitive(it.value) }).toString(), null, "POST", emptyMap(), false)
    }

    /**
     * Ends the server session. The local session ends even when the server cannot be reached:
     * the cookies of the host are dropped and the account epoch moves on.
     */
    suspend fun logout(baseUrl: String) {
        try {
            // Only RalveVelApiException is swallowed. A cancellation or any other error leaves the
            // method, and then the cookie and epoch steps below do not run.
            withContext(dispatcher) { sendLogout("api/v1/auth/logout.php", baseUrl, "{}", null, "POST", emptyMap(), false) }
        } catch (error: RalveVelApiException) {
            // Nothing to do: the local part below runs either way.
        }
        // The host comes from the same URL building as the request. A missing or malformed base
        // URL gives no host, so no cookies are cleared, but the epoch still moves on.
        runCatching { makeUrl("api/v1/auth/logout.php", baseUrl).host }.getOrNull()?.let { clearCookiesForHost(it) }
        mutableAccountEpoch.value += 1
    }

    suspend fun verifyTwoFactor(code: String, baseUrl: String): LoginPayload = withContext(dispatcher) {
        sendJsonVerifyTwoFactor("api/v1/auth/two_factor.php", baseUrl, body { put("code", code) }, null, "POST", emptyMap(), false)
    }

    suspend fun forgotPassword(email: String, baseUrl: String): EmptyPayload =
        sendForgotPassword("api/v1/auth/forgot_password.php", baseUrl, body { put("email", email) }, null, "POST", emptyMap(), false)

    suspend fun resendVerification(email: String, baseUrl: String): EmptyPayload =
        resendVerificationRequest("api/v1/auth/resend_verification.php", baseUrl, body { put("email", email) }, null, "POST", emptyMap(), false)

    suspend fun verifyEmail(token: String, baseUrl: String): EmailVerificationPayload = withContext(dispatcher) {
        sendEmailVerificationJson("api/v1/auth/verify_email.php", baseUrl, body { put("token", token) }, null, "POST", emptyMap(), false)
    }

    suspend fun requestEmailChange(baseUrl: String): EmailChangePayload = withContext(dispatcher) {
        // The empty object "{}" is sent as the body.
        sendEmailChangeJson("api/v1/me/email_change.php", baseUrl, "{}")
    }

    suspend fun completeEmailChange(baseUrl: String, token: String, newEmail: String, confirmEmail: String): EmailChangePayload =
        sendCompleteEmailChangeJson(
            "api/v1/me/email_change_complete.php",
            baseUrl,
            body { put("token", token); put("new_email", newEmail); put("confirm_email", confirmEmail) },
            null, "POST", emptyMap(), false,
        )

    /**
     * Returns nothing; the helper's answer is dropped and only a thrown exception tells the caller
     * about a failure.
     */
    suspend fun registerPushToken(baseUrl: String, token: String, enabled: Boolean) {
        sendRegisterPushToken(
            "api/v1/me/push_token.php",
            baseUrl,
            body { put("token", token); put("enabled", enabled); put("platform", "android") },
            null, "POST", emptyMap(), false,
        )
    }

    suspend fun beginPasskeyAuthentication(baseUrl: String, email: String): PasskeyOptionsPayload = withContext(dispatcher) {
        sendBeginPasskeyAuthenticationJson("api/v1/auth/passkey_login_begin.php", baseUrl, body { put("email", email) }, null, "POST", emptyMap(), false)
    }

    suspend fun finishPasskeyAuthentication(
        baseUrl: String,
        credentialId: String,
        authenticatorData: String,
        clientDataJson: String,
        signature: String,
    ): LoginPayload = withContext(dispatcher) {
        // All four values are passed on as the strings the caller produced; nothing is decoded or
        // checked here.
        finishPasskeyAuthenticationSendJson(
            "api/v1/auth/passkey_login_finish.php",
            baseUrl,
            body {
                put("credential_id", credentialId)
                put("authenticator_data", authenticatorData)
                put("client_data_json", clientDataJson)
                put("signature", signature)
            },
            null, "POST", emptyMap(), false,
        )
    }

    suspend fun beginPasskeyRegistration(baseUrl: String): PasskeyOptionsPayload = withContext(dispatcher) {
        // Passes the envelope serializer to the generic sendJson explicitly, instead of using a
        // helper made for this one call.
        sendJson("api/v1/me/passkey_register_begin.php", ApiEnvelope.serializer(PasskeyOptionsPayload.serializer()), baseUrl, "{}")
    }

    suspend fun finishPasskeyRegistration(
        baseUrl: String,
        credentialId: String,
        attestationObject: String,
        clientDataJson: String,
    ): EmptyPayload = withContext(dispatcher) {
        finishPasskeyRegistrationSendJson(
            "api/v1/me/passkey_register_finish.php",
            baseUrl,
            body {
                put("credential_id", credentialId)
                put("attestation_object", attestationObject)
                put("client_data_json", clientDataJson)
            },
            null, "POST", emptyMap(), false,
        )
    }

    suspend fun updateMe(
        baseUrl: String,
        firstName: String,
        lastName: String,
        nickname: String,
        birthdate: String?,
        playfulReferenceNames: Boolean,
    ): UserPayload = withContext(dispatcher) {
        sendUpdateMe(
            "api/v1/me.php",
            baseUrl,
            body {
                put("first_name", firstName)
                put("last_name", lastName)
                put("nickname", nickname)
                // A null birthdate is sent as JSON null.
                put("birthdate", birthdate)
                put("playful_reference_names", playfulReferenceNames)
            },
            null, "POST", emptyMap(), false,
        )
    }

    /** Uploads the profile image, then reads the profile back with its new image. */
    suspend fun uploadProfileAvatar(context: Context, baseUrl: String, uri: Uri): UserPayload {
        // If the upload throws, the exception propagates and the profile is not read again.
        uploadProfileAvatarRequest(context, uri, MediaUploadContracts.profile, baseUrl)
        // A second request; the upload's own answer is not used.
        return me(baseUrl)
    }

    suspend fun changePassword(baseUrl: String, currentPassword: String, newPassword: String, confirmPassword: String): EmptyPayload =
        sendChangePasswordJson(
            "api/v1/me/password.php",
            baseUrl,
            body { put("current_password", currentPassword); put("new_password", newPassword); put("confirm_password", confirmPassword) },
            null, "POST", emptyMap(), false,
        )

    suspend fun securityStatus(baseUrl: String): SecurityStatusPayload = withContext(dispatcher) {
        request<SecurityStatusPayload>("api/v1/me/security.php", baseUrl, null, null, "GET", emptyMap(), true)
    }

    suspend fun setupTwoFactor(baseUrl: String): TwoFactorSetupPayload =
        sendSetupTwoFactor("api/v1/me/two_factor.php", baseUrl, body { put("action", "setup") }, null, "POST", emptyMap(), false)

    suspend fun enableTwoFactor(baseUrl: String, code: String): EmptyPayload = withContext(dispatcher) {
        sendJsonEnableTwoFactor("api/v1/me/two_factor.php", baseUrl, body { put("action", "enable"); put("code", code) }, null, "POST", emptyMap(), false)
    }

    suspend fun disableTwoFactor(baseUrl: String, password: String, code: String): EmptyPayload =
        sendJsonDisableTwoFactor(
            "api/v1/me/two_factor.php",
            baseUrl,
            body { put("action", "disable"); put("password", password); put("code", code) },
            null, "POST", emptyMap(), false,
        )

    suspend fun accountExport(baseUrl: String): AccountExportPayload =
        sendJsonRequest<AccountExportPayload>("api/v1/me/export.php", baseUrl, null, null, "GET", emptyMap(), true)

    /**
     * A missing two-factor code is sent as JSON null.
     */
    suspend fun deleteAccount(baseUrl: String, password: String, confirmation: String, twoFactorCode: String? = null): EmptyPayload =
        sendDeleteAccountJson(
            "api/v1/me/delete.php",
            baseUrl,
            body { put("password", password); put("confirmation", confirmation); put("two_factor_code", twoFactorCode) },
            null, "POST", emptyMap(), false,
        )

    /**
     * Deletes the account on the server, then runs cleanup (the local data of accountId) and drops
     * the session cookies, under the same lock as start drafts. A server failure throws before
     * anything local is touched; false means the local cleanup did not finish.
     */
    suspend fun deleteAccountAndCleanup(
        baseUrl: String,
        accountId: Int,
        password: String,
        confirmation: String,
        twoFactorCode: String,
        cleanup: suspend () -> Unit,
    ): Boolean = StartDraftHandle.withAccountLifecycle {
        // The first lambda is the server step and the second the local step.
        // deleteAccountWithCleanup takes them by position, so swapping them swaps their roles.
        deleteAccountWithCleanup(
            { deleteAccountAndCleanupStep(baseUrl, password, confirmation, twoFactorCode) },
            { deleteAccountCleanup(cleanup, baseUrl) },
        )
    }

    // Dashboard, statistics and admin

    suspend fun dashboard(baseUrl: String): DashboardPayload = withContext(dispatcher) {
        request<DashboardPayload>("api/v1/dashboard.php", baseUrl, null, null, "GET", emptyMap(), true)
    }

    suspend fun stats(baseUrl: String): StatsPayload = withContext(dispatcher) {
        request<StatsPayload>("api/v1/stats.php", baseUrl, null, null, "GET", emptyMap(), true)
    }

    suspend fun competition(baseUrl: String): CompetitionPayload = withContext(dispatcher) {
        request<CompetitionPayload>("api/v1/competition.php", baseUrl, null, null, "GET", emptyMap(), true)
    }

    suspend fun admin(baseUrl: String): AdminPayload = withContext(dispatcher) {
        // The admin overview and the user actions share one sender object; this GET has no body.
        // send() performs the call.
        AdminUserActionSendJson(this@RalveVelApi, "api/v1/admin.php", baseUrl, null, null, "GET", emptyMap(), true).send()
    }

    /**
     * The action string and the user id go in the body as given; the server answers with the
     * refreshed admin data.
     */
    suspend fun adminUserAction(baseUrl: String, userId: Int, action: String): AdminPayload = withContext(dispatcher) {
        AdminUserActionSendJson(
            this@RalveVelApi,
            "api/v1/admin.php",
            baseUrl,
            body { put("action", action); put("user_id", userId) },
            null, "POST", emptyMap(), false,
        ).send()
    }

    // Players

    suspend fun players(baseUrl: String): PlayersPayload = withContext(dispatcher) {
        // Reading the list uses the same helper as the sync_linked POST below, as a GET without a
        // body.
        syncLinkedPlayersRequest("api/v1/players.php", baseUrl, null, null, "GET", emptyMap(), true)
    }

    suspend fun playerDetail(baseUrl: String, playerId: Int): PlayerDetailPayload = withContext(dispatcher) {
        request<PlayerDetailPayload>("api/v1/player_detail.php?id=$playerId", baseUrl, null, null, "GET", emptyMap(), true)
    }

    /** Creates the player, then returns the refreshed player list. */
    suspend fun createPlayer(baseUrl: String, name: String, email: String): PlayersPayload {
        // The create answer is ignored and a second request loads the list. If the create fails,
        // nothing is read.
        sendCreatePlayer(
            "api/v1/players.php",
            baseUrl,
            body { put("action", "create"); put("name", name); put("email", email) },
            null, "POST", emptyMap(), false,
        )
        return players(baseUrl)
    }

    /** Saves name and e-mail of the player, then returns the refreshed player list. */
    suspend fun updatePlayer(baseUrl: String, playerId: Int, name: String, email: String): PlayersPayload {
        // Only the update switches dispatcher here; players switches on its own.
        withContext(dispatcher) {
            sendUpdatePlayer(
                "api/v1/players.php",
                baseUrl,
                body { put("action", "update"); put("player_id", playerId); put("name", name); put("email", email) },
                null, "POST", emptyMap(), false,
            )
        }
        return players(baseUrl)
    }

    /** Deletes the player, then returns the refreshed player list. */
    suspend fun deletePlayer(baseUrl: String, playerId: Int): PlayersPayload {
        // As in createPlayer, the delete answer is dropped and the list is read afresh.
        sendDeletePlayerJson(
            "api/v1/players.php",
            baseUrl,
            body { put("action", "delete"); put("player_id", playerId) },
            null, "POST", emptyMap(), false,
        )
        return players(baseUrl)
    }

    /** Uploads the player's image, then returns the refreshed player list. */
    suspend fun uploadPlayerAvatar(context: Context, baseUrl: String, playerId: Int, uri: Uri): PlayersPayload {
        // The player id goes in a form field next to the image, set by
        // MediaUploadContracts.player.
        uploadPlayerAvatarRequest(context, uri, MediaUploadContracts.player(playerId), baseUrl)
        return players(baseUrl)
    }

    suspend fun syncLinkedPlayers(baseUrl: String): PlayersPayload = withContext(dispatcher) {
        // Returns the player list that the sync answer carries, with no second request.
        syncLinkedPlayersRequest("api/v1/players.php", baseUrl, body { put("action", "sync_linked") }, null, "POST", emptyMap(), false)
    }

    suspend fun ensureCurrentUserPlayer(baseUrl: String): PlayerPayload =
        sendEnsureCurrentUserPlayerJson("api/v1/players.php", baseUrl, body { put("action", "ensure_me") }, null, "POST", emptyMap(), false)

    // Player groups

    suspend fun playerGroups(baseUrl: String): PlayerGroupsPayload = withContext(dispatcher) {
        request<PlayerGroupsPayload>("api/v1/player_groups.php", baseUrl, null, null, "GET", emptyMap(), true)
    }

    suspend fun createPlayerGroup(baseUrl: String, name: String, playerIds: List<Int>): PlayerGroupsPayload =
        sendCreatePlayerGroup(
            "api/v1/player_groups.php",
            baseUrl,
            body { put("action", "create"); put("name", name); put("player_ids", ids(playerIds)) },
            null, "POST", emptyMap(), false,
        )

    suspend fun updatePlayerGroup(baseUrl: String, groupId: Int, name: String, playerIds: List<Int>): PlayerGroupsPayload = withContext(dispatcher) {
        sendUpdatePlayerGroupJson(
            "api/v1/player_groups.php",
            baseUrl,
            body { put("action", "update"); put("group_id", groupId); put("name", name); put("player_ids", ids(playerIds)) },
            null, "POST", emptyMap(), false,
        )
    }

    /** action is accept, decline or leave. */
    suspend fun updatePlayerGroupAction(baseUrl: String, groupId: Int, action: String): PlayerGroupsPayload = withContext(dispatcher) {
        // The action string is sent as given and not checked against the values listed above.
        sendUpdatePlayerGroupActionJson(
            "api/v1/player_groups.php",
            baseUrl,
            body { put("action", action); put("group_id", groupId) },
            null, "POST", emptyMap(), false,
        )
    }

    suspend fun renamePlayerGroupForMe(baseUrl: String, groupId: Int, name: String): PlayerGroupsPayload =
        sendRenamePlayerGroupForMe(
            "api/v1/player_groups.php",
            baseUrl,
            body { put("action", "rename"); put("group_id", groupId); put("name", name) },
            null, "POST", emptyMap(), false,
        )

    suspend fun deletePlayerGroup(baseUrl: String, groupId: Int): PlayerGroupsPayload =
        sendDeletePlayerGroupJson(
            "api/v1/player_groups.php",
            baseUrl,
            body { put("action", "delete"); put("group_id", groupId) },
            null, "POST", emptyMap(), false,
        )

    // Friends and moderation

    suspend fun friends(baseUrl: String): FriendsPayload = withContext(dispatcher) {
        // Named arguments leave the remaining helper parameters at their defaults. replayable is
        // true only for this read.
        sendFriendJson("api/v1/friends.php", baseUrl, method = "GET", replayable = true)
    }

    suspend fun requestFriend(baseUrl: String, email: String): FriendsPayload = withContext(dispatcher) {
        // Only path, base URL and body are given; every other parameter takes the helper's
        // default.
        sendFriendJson("api/v1/friends.php", baseUrl, body { put("action", "request"); put("email", email) })
    }

    /** action is accept, reject or cancel. */
    suspend fun updateFriendRequest(baseUrl: String, token: String, action: String): FriendsPayload = withContext(dispatcher) {
        updateFriendRequestSendJson("api/v1/friends.php", baseUrl, body { put("action", action); put("token", token) }, null, "POST", emptyMap(), false)
    }

    suspend fun unlinkFriend(baseUrl: String, userId: Int): FriendsPayload = withContext(dispatcher) {
        unlinkFriendSendJson("api/v1/friends.php", baseUrl, body { put("action", "unlink"); put("user_id", userId) }, null, "POST", emptyMap(), false)
    }

    suspend fun moderation(baseUrl: String): ModerationPayload = withContext(dispatcher) {
        sendModerationPayload("api/v1/moderation.php", baseUrl, null, null, "GET", emptyMap(), true)
    }

    suspend fun blockUser(baseUrl: String, userId: Int): ModerationPayload = withContext(dispatcher) {
        // Passes the envelope serializer explicitly, like beginPasskeyRegistration, while
        // unblockUser uses a different helper.
        sendBlockUserJson(
            "api/v1/moderation.php",
            ApiEnvelope.serializer(ModerationPayload.serializer()),
            baseUrl,
            body { put("action", "block"); put("user_id", userId) },
        )
    }

    suspend fun unblockUser(baseUrl: String, userId: Int): ModerationPayload = withContext(dispatcher) {
        sendModerationPayload("api/v1/moderation.php", baseUrl, body { put("action", "unblock"); put("user_id", userId) }, null, "POST", emptyMap(), false)
    }

    // Games and game requests

    suspend fun games(baseUrl: String, category: String? = null): GamesPayload = withContext(dispatcher) {
        // The category is URL-encoded, and null leaves the query out: "card game" gives
        // ?category=card+game.
        val path = "api/v1/games.php" + (category?.let { "?category=${query(it)}" } ?: "")
        request<GamesPayload>(path, baseUrl, null, null, "GET", emptyMap(), true)
    }

    suspend fun gameDetail(baseUrl: String, gameId: Int): GameDetailPayload = withContext(dispatcher) {
        request<GameDetailPayload>("api/v1/game_detail.php?id=$gameId", baseUrl, null, null, "GET", emptyMap(), true)
    }

    /** status is owned, wishlist, hidden or null to forget the game. */
    suspend fun setGameStatus(baseUrl: String, gameId: Int, status: String?): GamesPayload =
        sendSetGameStatus(
            "api/v1/games.php",
            baseUrl,
            body { put("action", "status"); put("game_id", gameId); put("status", status) },
            null, "POST", emptyMap(), false,
        )

    suspend fun setGameCustomName(baseUrl: String, gameId: Int, customName: String?): GamesPayload = withContext(dispatcher) {
        // checkNotNull turns a null result from the helper into an IllegalStateException.
        checkNotNull(
            setGameCustomNameRequest(
                "api/v1/games.php",
                baseUrl,
                body { put("action", "custom_name"); put("game_id", gameId); put("custom_name", customName) },
                null, "POST", emptyMap(), false,
            ),
        )
    }

    suspend fun gameRequests(baseUrl: String): GameRequestsPayload = withContext(dispatcher) {
        request<GameRequestsPayload>("api/v1/game_requests.php", baseUrl, null, null, "GET", emptyMap(), true)
    }

    suspend fun createOrSupportGameRequest(
        baseUrl: String,
        name: String,
        gameType: String,
        publisherUrl: String?,
        reason: String?,
        playMedium: String,
    ): GameRequestMutationPayload =
        sendCreateOrSupportGameRequestJson(
            "api/v1/game_requests.php",
            baseUrl,
            body {
                put("name", name)
                put("game_type", gameType)
                put("publisher_url", publisherUrl)
                put("reason", reason)
                put("play_medium", playMedium)
            },
            null, "POST", emptyMap(), false,
        )

    suspend fun withdrawGameRequestSupport(baseUrl: String, requestId: Int): GameRequestMutationPayload = withContext(dispatcher) {
        sendJsonWithdrawGameRequestSupport(
            "api/v1/game_requests.php",
            baseUrl,
            body { put("action", "withdraw"); put("request_id", requestId) },
            null, "POST", emptyMap(), false,
        )
    }

    // Game nights

    suspend fun gameNights(baseUrl: String, active: Boolean? = null): GameNightsPayload = withContext(dispatcher) {
        // active becomes 1 or 0, and null leaves the filter out: true gives ?active=1.
        val path = "api/v1/game_nights.php" + (active?.let { "?active=${if (it) 1 else 0}" } ?: "")
        request<GameNightsPayload>(path, baseUrl, null, null, "GET", emptyMap(), true)
    }

    suspend fun gameNightDetail(baseUrl: String, gameNightId: Int): GameNightDetailPayload = withContext(dispatcher) {
        // The detail read shares the host transfer helper, called as a GET with no body.
        transferGameNightHostRequest(this@RalveVelApi, "api/v1/game_night_detail.php?id=$gameNightId", baseUrl, null, null, "GET", emptyMap(), true)
    }

    suspend fun createGameNight(
        baseUrl: String,
        title: String,
        playerIds: List<Int>,
        gameIds: List<Int>,
        startGameId: Int? = null,
        groupId: Int? = null,
        roundLimit: Int? = null,
    ): GameNightCreatePayload =
        sendCreateGameNightJson(
            "api/v1/game_nights.php",
            baseUrl,
            body {
                put("title", title)
                put("player_ids", ids(playerIds))
                put("game_ids", ids(gameIds))
                put("start_game_id", startGameId)
                put("group_id", groupId)
                put("round_limit", roundLimit)
            },
            null, "POST", emptyMap(), false,
        )

    suspend fun addGameToNight(baseUrl: String, gameNightId: Int, gameId: Int): EmptyPayload = withContext(dispatcher) {
        // The sender object bundles the call, and send() performs it.
        AddGameToNightSendJson(
            this@RalveVelApi,
            "api/v1/game_nights.php",
            baseUrl,
            body { put("action", "add_game"); put("id", gameNightId); put("game_id", gameId) },
            null, "POST", emptyMap(), false,
        ).send()
    }

    suspend fun endGameNight(baseUrl: String, gameNightId: Int): EmptyPayload = withContext(dispatcher) {
        sendJsonEndGameNight("api/v1/game_nights.php", baseUrl, body { put("action", "end"); put("id", gameNightId) }, null, "POST", emptyMap(), false)
    }

    suspend fun transferGameNightHost(baseUrl: String, gameNightId: Int, playerId: Int): GameNightDetailPayload = withContext(dispatcher) {
        transferGameNightHostRequest(
            this@RalveVelApi,
            "api/v1/game_nights.php",
            baseUrl,
            body { put("action", "transfer_host"); put("id", gameNightId); put("player_id", playerId) },
            null, "POST", emptyMap(), false,
        )
    }

    suspend fun gameNightAward(baseUrl: String, gameNightId: Int): GameNightAwardPayload = withContext(dispatcher) {
        // A null result throws IllegalStateException. The header map is typed with String? values
        // here.
        checkNotNull(request<GameNightAwardPayload>("api/v1/game_night_award.php?id=$gameNightId", baseUrl, null, null, "GET", emptyMap<String, String?>(), true))
    }

    suspend fun gameNightMoments(baseUrl: String, gameNightId: Int): GameNightMomentsPayload = withContext(dispatcher) {
        checkNotNull(request<GameNightMomentsPayload>("api/v1/game_night_moments.php?id=$gameNightId", baseUrl, null, null, "GET", emptyMap<String, String?>(), true))
    }

    // Sessions

    suspend fun sessions(baseUrl: String, gameNightId: Int? = null): SessionsPayload = withContext(dispatcher) {
        // game_night_id limits the list to one night when given; null lists all sessions.
        val path = "api/v1/sessions.php" + (gameNightId?.let { "?game_night_id=$it" } ?: "")
        request<SessionsPayload>(path, baseUrl, null, null, "GET", emptyMap(), true)
    }

    suspend fun startSession(
        baseUrl: String,
        nightId: Int,
        gameId: Int,
        playerIds: List<Int>,
        rematchOfSessionId: Int? = null,
    ): SessionStartPayload = withContext(dispatcher) {
        // Uses the start helper with the SessionStartPayload serializer, where sendStartDraft
        // passes JsonObject.
        startSessionRequest(
            "api/v1/sessions.php",
            baseUrl,
            body {
                put("game_night_id", nightId)
                put("game_id", gameId)
                put("player_ids", ids(playerIds))
                put("rematch_of_session_id", rematchOfSessionId)
            },
            SessionStartPayload.serializer(),
            method = "POST",
        )
    }

    /**
     * Sends a start draft once under its idempotency key and returns the answer's data as JSON
     * text; the answer must honour the start contract (201 and the Idempotency-* headers).
     */
    suspend fun sendStartDraft(draft: StartDraft): String = withContext(dispatcher) {
        // The draft's key goes in the Idempotency-Key header, so each resend of the same draft
        // carries the same key. draft.issuedAt takes the place that other calls fill with null.
        val data = startSessionRequest(
            draft.path,
            draft.scope.baseUrl,
            draft.payload,
            JsonObject.serializer(),
            draft.issuedAt,
            "POST",
            mapOf("Idempotency-Key" to draft.key),
            false,
        )
        // Returns the data object re-encoded as JSON text with this class's Json.
        json.encodeToString(JsonObject.serializer(), data)
    }

    suspend fun endSession(baseUrl: String, sessionId: Int): EmptyPayload =
        sendEndSessionJson("api/v1/sessions.php", baseUrl, body { put("action", "end"); put("id", sessionId) }, null, "POST", emptyMap(), false)

    suspend fun sessionDetail(baseUrl: String, sessionId: Int): SessionDetailPayload = withContext(dispatcher) {
        sendSessionDetail("api/v1/session_detail.php?id=$sessionId", baseUrl, null, null, "GET", emptyMap(), true)
    }

    suspend fun writeKniffel(baseUrl: String, request: KniffelRequest): SessionDetailPayload = withContext(dispatcher) {
        // request.body() is built before anything is sent. A failed require throws
        // IllegalArgumentException, an unknown action IllegalStateException, and no request goes
        // out.
        sendSessionDetail("api/v1/session_detail.php", baseUrl, request.body().toString(), null, "POST", kniffelRequestHeaders, false)
    }

    /** scores is null for delete_round and end; roundId is set for update_round and delete_round. */
    suspend fun writeConsoleCup(
        baseUrl: String,
        sessionId: Int,
        revision: String,
        action: String,
        roundId: Int?,
        scores: Map<Int, Int>?,
    ): SessionDetailPayload = withContext(dispatcher) {
        sendSessionDetail(
            "api/v1/session_detail.php",
            baseUrl,
            consoleCupRequest(sessionId, revision, action, roundId, scores).toString(),
            null, "POST", emptyMap(), false,
        )
    }

    suspend fun appendFlip7Round(baseUrl: String, sessionId: Int, revision: String, round: Flip7RoundEntry): SessionDetailPayload = withContext(dispatcher) {
        // Flip 7 writes carry flip7RequestHeaders, as Kniffel writes carry kniffelRequestHeaders.
        sendSessionDetail("api/v1/session_detail.php", baseUrl, flip7WriteBody(sessionId, revision, round).toString(), null, "POST", flip7RequestHeaders, false)
    }

    suspend fun undoFlip7Round(baseUrl: String, sessionId: Int, revision: String, roundId: Int): SessionDetailPayload = withContext(dispatcher) {
        sendSessionDetail("api/v1/session_detail.php", baseUrl, flip7UndoBody(sessionId, revision, roundId).toString(), null, "POST", flip7RequestHeaders, false)
    }

    suspend fun deleteRound(baseUrl: String, sessionId: Int, roundId: Int, revision: String): SessionDetailPayload =
        sendJsonDeleteRound(
            "api/v1/session_detail.php",
            baseUrl,
            body {
                put("id", sessionId)
                put("action", "delete_round")
                put("round_id", roundId)
                // requireScoreRevision runs while the body is built, before any request goes out.
                put("expected_revision", requireScoreRevision(revision))
            },
            null,
        )

    suspend fun transferHost(baseUrl: String, sessionId: Int, playerId: Int): SessionDetailPayload = withContext(dispatcher) {
        // Host and writer transfers share one helper. They differ only in the action and in
        // whether player_id or user_id is sent.
        transferHostRequest(
            this@RalveVelApi,
            "api/v1/session_detail.php",
            baseUrl,
            body { put("id", sessionId); put("action", "transfer_host"); put("player_id", playerId) },
            null, "POST", emptyMap(), false,
        )
    }

    suspend fun transferWriter(baseUrl: String, sessionId: Int, userId: Int): SessionDetailPayload = withContext(dispatcher) {
        transferHostRequest(
            this@RalveVelApi,
            "api/v1/session_detail.php",
            baseUrl,
            body { put("id", sessionId); put("action", "transfer_writer"); put("user_id", userId) },
            null, "POST", emptyMap(), false,
        )
    }

    // Phase 10 journal

    suspend fun phaseJournal(baseUrl: String, sessionId: Int): PhaseJournalSnapshot =
        sendJsonRequest<PhaseJournalSnapshot>("api/v1/phase_journal.php?id=$sessionId", baseUrl, null, null, "GET", emptyMap(), true)

    /**
     * The body is the encoded PhaseJournalWriteRequest with action add_round, not a body built
     * with the DSL.
     */
    suspend fun appendPhaseRound(baseUrl: String, sessionId: Int, revision: String, round: PhaseRoundEntry): PhaseJournalWriteResult =
        sendJsonRequest<PhaseJournalWriteResult>(
            "api/v1/phase_journal.php",
            baseUrl,
            json.encodeToString(PhaseJournalWriteRequest.serializer(), PhaseJournalWriteRequest(sessionId, "add_round", revision, round)),
            null, "POST", emptyMap(), false,
        )

    /**
     * Undo sends delete_round with the revision and no round entry.
     */
    suspend fun undoPhaseRound(baseUrl: String, sessionId: Int, revision: String): PhaseJournalWriteResult =
        sendJsonRequest<PhaseJournalWriteResult>(
            "api/v1/phase_journal.php",
            baseUrl,
            json.encodeToString(PhaseJournalWriteRequest.serializer(), PhaseJournalWriteRequest(sessionId, "delete_round", revision)),
            null, "POST", emptyMap(), false,
        )

    // Teams

    suspend fun teams(baseUrl: String, sessionId: Int): TeamsPayload = withContext(dispatcher) {
        request<TeamsPayload>("api/v1/teams.php?session_id=$sessionId", baseUrl, null, null, "GET", emptyMap(), true)
    }

    /**
     * Color and emoji are sent as JSON null when absent.
     */
    suspend fun createTeam(baseUrl: String, sessionId: Int, name: String, color: String?, emoji: String?): TeamsPayload =
        sendCreateTeamJson(
            "api/v1/teams.php",
            baseUrl,
            body { put("action", "create"); put("session_id", sessionId); put("name", name); put("color", color); put("emoji", emoji) },
            null, "POST", emptyMap(), false,
        )

    suspend fun assignTeamMembers(baseUrl: String, teamId: Int, playerIds: List<Int>): TeamsPayload = withContext(dispatcher) {
        sendAssignTeamMembersJson(
            "api/v1/teams.php",
            baseUrl,
            body { put("action", "assign"); put("team_id", teamId); put("player_ids", ids(playerIds)) },
            null, "POST", emptyMap(), false,
        )
    }

    suspend fun uploadTeamImage(context: Context, baseUrl: String, teamId: Int, uri: Uri): TeamsPayload = withContext(dispatcher) {
        // Unlike the profile and player uploads, this returns the helper's answer directly instead
        // of reading the list again.
        uploadTeamImageMultipart(context, uri, MediaUploadContracts.team(teamId), baseUrl)
    }

    companion object {
        /**
         * Timeouts in milliseconds, applied by applyTimeouts.
         */
        private const val ConnectTimeoutMillis = 15_000
        private const val ReadTimeoutMillis = 30_000

        /** The one instance, set by initialize when the application starts. */
        lateinit var shared: RalveVelApi
            /**
             * Only initialize assigns shared. Reading it earlier throws
             * UninitializedPropertyAccessException.
             */
            private set

        /**
         * Installs the persistent cookie store as the process-wide cookie handler, so every
         * HttpURLConnection carries the session cookie, and creates shared.
         */
        fun initialize(context: Context) {
            // The application context lets the cookie store and the string lookup outlive the
            // passed Activity or Service.
            val appContext = context.applicationContext
            // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that set
            // them.
            val cookieManager = CookieManager(PersistentCookieStore(appContext), CookiePolicy.ACCEPT_ORIGINAL_SERVER)
            // Calling initialize again replaces both the default handler and shared with new
            // instances built on a new store object.
            CookieHandler.setDefault(cookieManager)
            shared = RalveVelApi(ContextStringResolver(appContext), cookieManager)
        }
    }
}
