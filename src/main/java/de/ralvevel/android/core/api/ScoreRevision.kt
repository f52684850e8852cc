/*
 * Guards every score write: a blank revision stops the request before anything is sent.
 */
package de.ralvevel.android.core.api

/**
 * Throws IllegalArgumentException for an empty or whitespace-only revision. The message is shown
 * to the user as it stands, and a valid revision is returned unchanged.
 */
fun requireScoreRevision(revision: String): String {
    require(revision.isNotBlank()) {
        "Der Versionsstand fehlt. Bitte aktualisiere die Session. Falls das Problem bleibt, muss der Server aktualisiert werden."
    }
    return revision
}
