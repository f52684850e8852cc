package de.ralvevel.android.features.sessions

import androidx.compose.runtime.MutableState

import de.ralvevel.android.core.model.GameNight
import de.ralvevel.android.core.service.AppSettings

internal suspend fun loadSessionsAction(
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    selectedStatus: MutableState<NightStatus>,
    sessions: MutableState<List<GameNight>>,
) {
    // Both flags are reset before the request, so a stale error never shows next to a fresh
    // spinner.
    isLoading.value = true
    error.value = null
    runCatching {
        val rawNights = appSettings.withValidConnection { api ->
            val all = if (selectedStatus.value == NightStatus.LIVE) {
                api.getGameNights(status = "LIVE")
            } else {
                api.getGameNights()
            }
            // The status is re-checked on the client because only LIVE is filtered by the server;
            // other statuses fetch every night. Newest first.
            all.filter { it.status == selectedStatus.value.name }.sortedByDescending { it.date }
        } ?: kotlin.error("Server connection could not be restored. Open Settings to reconnect.")

        sessions.value = rawNights
    }.onFailure {
        error.value = it.message
    }
    // Runs after success or failure, since runCatching captures the thrown error.
    isLoading.value = false
}
