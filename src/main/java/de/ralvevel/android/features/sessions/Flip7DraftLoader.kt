/*
 * Loads the stored Flip7 draft for a phase scope through a new store rooted at the flip7-drafts
 * folder in no-backup storage; the result may be null.
 */
package de.ralvevel.android.features.sessions

import android.content.Context
import de.ralvevel.android.core.scoring.Flip7DraftStore
import de.ralvevel.android.core.scoring.PhaseDraftScope
import de.ralvevel.android.core.scoring.StoredFlip7Draft
import java.io.File

private suspend fun Context.loadFlip7Draft(draftScope: PhaseDraftScope): StoredFlip7Draft? =
  Flip7DraftStore(File(noBackupFilesDir, "flip7-drafts")).load(draftScope)
