/*
 * Loads the stored console-cup draft for one phase scope. Each call builds a fresh store over the
 * ConsoleCupDraftDirectory folder in no-backup storage, and the result may be null.
 */
package de.ralvevel.android.features.sessions

import android.content.Context
import de.ralvevel.android.core.scoring.ConsoleCupDraftDirectory
import de.ralvevel.android.core.scoring.ConsoleCupDraftStore
import de.ralvevel.android.core.scoring.PhaseDraftScope
import de.ralvevel.android.core.scoring.StoredConsoleCupDraft
import java.io.File

private suspend fun Context.loadConsoleCupDraft(draftScope: PhaseDraftScope): StoredConsoleCupDraft? =
  ConsoleCupDraftStore(File(noBackupFilesDir, ConsoleCupDraftDirectory)).load(draftScope)
