/*
 * Serializable game record: id, name, optional alternative names and session statistics, with
 * snake_case keys mapped to properties.
 */
package de.ralvevel.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent optional keys decode as null or zero; id and name are required.
 */
@Serializable
data class StatsGame(
    val id: Int,
    val name: String,
    @SerialName("custom_name") val customName: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("full_display_name") val fullDisplayName: String? = null,
    @SerialName("sessions_count") val sessionsCount: Int = 0,
    @SerialName("average_points") val averagePoints: Double = 0.0,
)
