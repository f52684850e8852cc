/*
 * Loads, saves and removes one stored Kniffel draft per draft scope.
 */
package de.ralvevel.android.core.scoring

interface KniffelDraftPersistence {
    fun load(scope: PhaseDraftScope): StoredKniffelDraft?
    fun save(record: StoredKniffelDraft)
    fun remove(scope: PhaseDraftScope)
}
