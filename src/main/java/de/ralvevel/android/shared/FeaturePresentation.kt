/*
 * Maps model status, role and name fields to localized labels and formats timestamp text. The
 * label functions match a raw value against fixed strings and fall back when nothing matches. The
 * session label takes the first usable name in priority order. Timestamps that cannot be parsed
 * come back as the raw input.
 */
package de.ralvevel.android.shared

import android.content.res.Resources

import de.ralvevel.android.R
import de.ralvevel.android.core.model.DashboardLiveSession
import de.ralvevel.android.core.model.Game
import de.ralvevel.android.core.model.GameRequest

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

internal fun Game.collectionLabel(resources: Resources): String {
    // Matching is exact and case-sensitive, so any other status reads as not saved.
    return when (status) {
        "owned" -> resources.getString(R.string.feature_i_own_it)
        "wishlist" -> resources.getString(R.string.feature_i_want_it)
        "hidden" -> resources.getString(R.string.feature_hidden_collection)
        else -> resources.getString(R.string.feature_not_saved)
    }
}

internal fun String?.roleLabel(resources: Resources): String? {
    // Null returns null before matching; input is trimmed and lowercased, so " Host " matches,
    // while unknown roles also give null.
    return when (this?.trim()?.lowercase(Locale.ROOT) ?: return null) {
        "owner", "host", "leader" -> resources.getString(R.string.feature_host_role)
        "scorekeeper", "writer" -> resources.getString(R.string.feature_scorekeeping)
        "member", "participant" -> resources.getString(R.string.feature_participant_role)
        "viewer", "guest" -> resources.getString(R.string.feature_guest)
        else -> null
    }
}

internal fun GameRequest.requestLabel(resources: Resources): String {
    return when (status) {
        "requested" -> resources.getString(R.string.feature_requested)
        "reviewing" -> resources.getString(R.string.feature_under_review)
        "supported" -> resources.getString(R.string.feature_request_supported)
        "planned" -> resources.getString(R.string.feature_planned)
        "declined" -> resources.getString(R.string.feature_request_not_planned)
        else -> statusLabel
    }
}

internal fun DashboardLiveSession.gameLabel(resources: Resources): String {
    return displayName?.takeIf(String::isNotBlank)
        ?: customName?.takeIf(String::isNotBlank)
        ?: genericName?.takeIf {
            // A generic name counts only when both catalog fields are null; otherwise the chain
            // moves on to gameName.
            it.isNotBlank() && catalogSchemaVersion == null && catalogNameStatus == null
        }
        ?: gameName?.takeIf(String::isNotBlank)
        ?: resources.getString(R.string.feature_game)
}

internal fun displayDateTime(resources: Resources, value: String): String {
    val formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
        .withLocale(resources.configuration.locales[0])
    // Replacing a space separator with T lets date-time text written with a space parse as ISO.
    val normalized = value.trim().replace(' ', 'T')
    // Offset timestamps are shown in the local zone; plain local timestamps as they are.
    val time = runCatching {
        OffsetDateTime.parse(normalized)
            .atZoneSameInstant(ZoneId.systemDefault())
            .toLocalDateTime()
    }.getOrElse {
        runCatching {
            LocalDateTime.parse(normalized)
        }.getOrNull()
    } ?: return value
    return time.format(formatter)
}
