/*
 * Offers a suspend entry point for saving category scores that hands its session payload,
 * resources, settings and Compose state holders unchanged to saveCategoryScores.
 */
package de.ralvevel.android.features.sessions

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.service.AppSettings

/**
 * Must be called from a coroutine. Each MutableState is passed by reference, so whatever the
 * callee writes into these holders is seen directly by the composables reading them.
 */
internal suspend fun categorySaveAction(
    payload: SessionDetailPayload,
    resources: Resources,
    isLoading: MutableState<Boolean>,
    scoreConflict: MutableState<Boolean>,
    detail: MutableState<SessionDetailPayload?>,
    categoryInputs: MutableState<Map<String, String>>,
    categoryAutosaveStatus: MutableState<CategoryAutosaveStatus?>,
    error: MutableState<String?>,
    appSettings: AppSettings,
    scoreRevision: MutableState<String?>,
    lastSavedCategoryInputs: MutableState<Map<String, String>>,
) {
    // Arguments are named, so payload going last here does not need to match its first place in
    // the signature.
    saveCategoryScores(
        resources = resources,
        isLoading = isLoading,
        scoreConflict = scoreConflict,
        detail = detail,
        categoryInputs = categoryInputs,
        categoryAutosaveStatus = categoryAutosaveStatus,
        error = error,
        appSettings = appSettings,
        scoreRevision = scoreRevision,
        lastSavedCategoryInputs = lastSavedCategoryInputs,
        payload = payload,
    )
}
