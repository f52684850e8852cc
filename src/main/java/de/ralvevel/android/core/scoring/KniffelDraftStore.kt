/*
 * Keeps each Kniffel draft as a JSON file whose name is a hash of its scope. All reads and writes
 * go through one lock. A save writes a synced temporary file and then moves it over the target.
 * Removing an account scans every draft and temporary file, deletes those matching the base URL
 * and user, and fails after the scan if any file could not be handled.
 */
package de.ralvevel.android.core.scoring

import de.ralvevel.android.core.model.KniffelProfile
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.serialization.json.Json

class KniffelDraftStore(private val directory: File) : KniffelDraftPersistence {
    private companion object {
        /**
         * The lock is in the companion object, so every store instance in the process shares it,
         * even instances for different directories.
         */
        val lock = Any()
    }

    override fun load(scope: PhaseDraftScope): StoredKniffelDraft? = synchronized(lock) {
        val stored = file(scope)
        if (!stored.exists()) return null
        val decoded = Json.decodeFromString(StoredKniffelDraft.serializer(), stored.readText())
        // A file whose stored scope differs from the requested one throws IllegalArgumentException
        // instead of returning another scope's draft.
        require(decoded.scope == scope) { "Draft scope mismatch" }
        decoded
    }

    override fun save(record: StoredKniffelDraft): Unit = synchronized(lock) {
        Files.createDirectories(directory.toPath())
        // The temporary file is created in the target directory so the atomic move stays on one
        // file system.
        val temporary = Files.createTempFile(directory.toPath(), ".kniffel-", ".tmp")
        try {
            FileOutputStream(temporary.toFile()).use {
                it.write(Json.encodeToString(StoredKniffelDraft.serializer(), record).toByteArray(Charsets.UTF_8))
                // Syncing before the move means the renamed file already holds the complete
                // content on disk.
                it.fd.sync()
            }
            Files.move(temporary, file(record.scope).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temporary path no longer exists, so this only cleans up
            // after a failure.
            Files.deleteIfExists(temporary)
        }
    }

    override fun remove(scope: PhaseDraftScope): Unit = synchronized(lock) {
        Files.deleteIfExists(file(scope).toPath())
    }

    fun removeAccount(baseUrl: String, userId: Int) = synchronized(lock) {
        // Session id 1 is never compared. Only baseUrl and userId decide deletion.
        val scope = PhaseDraftScope.create(baseUrl, userId, 1)
        if (!directory.exists()) return@synchronized
        var failed = false
        // Stored drafts and leftover temporary files from interrupted saves
        (directory.listFiles() ?: throw IllegalArgumentException("Draft directory cannot be read")).filter { it.extension == "json" || it.name.startsWith(".kniffel-") && it.extension == "tmp" }.forEach { candidate ->
            try {
                val decoded = Json.decodeFromString(StoredKniffelDraft.serializer(), candidate.readText())
                // A JSON file must be named after the hash of its own scope; temporary files are
                // exempt.
                require(candidate.extension == "tmp" || file(decoded.scope).name == candidate.name) { "Draft scope mismatch" }
                if (decoded.scope.baseUrl == scope.baseUrl && decoded.scope.userId == scope.userId) Files.delete(candidate.toPath())
            } catch (_: Exception) {
                // A failure is recorded and the scan goes on, so the check below throws
                // IllegalStateException only after every candidate has been tried.
                failed = true
            }
        }
        check(!failed) { "Some local drafts could not be identified or removed" }
    }

    // File name is the hex SHA-256 of the ruleset prefix plus the serialized scope
    private fun file(scope: PhaseDraftScope): File {
        val digest = MessageDigest.getInstance("SHA-256").digest((KniffelProfile + Json.encodeToString(PhaseDraftScope.serializer(), scope)).toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving a 64-character name.
        val name = digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return File(directory, "$name.json")
    }
}
