package de.ralvevel.android.features.dashboard

import android.content.Context
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.DashboardPayload

// Coroutine body launched by the dashboard screen to (re)load its data.
internal suspend fun MutableState<Boolean>.load(
    error: MutableState<String?>,
    context: Context,
    payload: MutableState<DashboardPayload?>
) {
    // The receiver state goes first, followed by the other three in order.
    loadDashboard(this, error, context, payload)
}
