package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Latest and minimum supported Android app version as the server announces them.
 */
@Serializable
data class AppVersionPayload(
    @SerialName("latest_version") val latestVersion: String,
    @SerialName("latest_build") val latestBuild: String? = null,
    @SerialName("minimum_supported_version") val minimumSupportedVersion: String,
    @SerialName("force_update") val forceUpdate: Boolean? = null,
)
