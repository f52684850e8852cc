/*
 * Loads the stored Kniffel draft for a phase scope through a new store rooted at the
 * kniffel-drafts folder in no-backup storage; the result may be null.
 */
package de.ralvevel.android.features.sessions

import android.content.Context
import de.ralvevel.android.core.scoring.KniffelDraftStore
import de.ralvevel.android.core.scoring.PhaseDraftScope
import de.ralvevel.android.core.scoring.StoredKniffelDraft
import java.io.File

private suspend fun Context.loadKniffelDraft(draftScope: PhaseDraftScope): StoredKniffelDraft? =
  KniffelDraftStore(File(noBackupFilesDir, "kniffel-drafts")).load(draftScope)
