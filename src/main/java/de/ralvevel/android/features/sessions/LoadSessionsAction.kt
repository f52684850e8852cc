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
            val all = if (selectedStatus.value == NightStatus.Active) {
                api.getGameNights(status = NightStatus.Active.apiValue)
            } else {
                api.getGameNights()
            }
            // The status is re-checked on the client because only Active is filtered by the server;
            // other statuses fetch every night, and All keeps them all. Newest first.
            all.filter { selectedStatus.value == NightStatus.All || it.status == selectedStatus.value.apiValue }
                .sortedByDescending { it.startedAt }
        } ?: kotlin.error("Server connection could not be restored. Open Settings to reconnect.")

        sessions.value = rawNights
    }.onFailure {
        error.value = it.message
    }
    // Runs after success or failure, since runCatching captures the thrown error.
    isLoading.value = false
}
