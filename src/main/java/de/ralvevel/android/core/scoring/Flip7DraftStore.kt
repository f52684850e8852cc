package de.ralvevel.android.core.scoring

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Stores in-progress Flip 7 drafts as JSON files, one file per scope. */
class Flip7DraftStore(private val directory: File) {
    /**
     * Loads the draft stored for the scope, or null if there is none. The stored scope must match the requested one.
     */
    fun load(scope: PhaseDraftScope): StoredFlip7Draft? = synchronized(lock) {
        val file = file(scope)
        if (!file.exists()) return null
        Json.decodeFromString<StoredFlip7Draft>(file.readText()).also {
            // A file whose stored scope differs is rejected rather than returned.
            require(it.scope == scope) { "Draft scope mismatch" }
        }
    }

    /**
     * Writes the draft to a temporary file, syncs it and moves it atomically into place. The temporary file is
     * removed on every path.
     */
    fun save(record: StoredFlip7Draft): Path = synchronized(lock) {
        directory.toPath().createDirectories()
        val tmp = Files.createTempFile(directory.toPath(), ".flip7-", ".tmp")
        try {
            tmp.toFile().outputStream().use { stream ->
                stream.write(Json.encodeToString(record).toByteArray())
                // Flushes the bytes to disk before the rename, so the moved file never shows up
                // empty or partial.
                stream.fd.sync()
            }
            return Files.move(
                tmp,
                file(record.scope).toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes a
            // file left behind by a failed write or move.
            tmp.deleteIfExists()
        }
    }

    /**
     * Removes the draft stored for the scope.
     */
    fun remove(scope: PhaseDraftScope): Boolean = synchronized(lock) { file(scope).toPath().deleteIfExists() }

    /**
     * Reads every draft and leftover temporary file and removes those that belong to one account. Fails if any of
     * them could not be identified or removed.
     */
    fun removeAccount(baseUrl: String, userId: Int) = synchronized(lock) {
        val scope = PhaseDraftScope.create(baseUrl, userId, 1)
        var cleanupFailed = false
        directory.takeIf(File::exists)
            ?.let { requireNotNull(it.listFiles()) { "Draft directory cannot be read" } }
            .orEmpty()
            .filter { it.extension == "json" || it.name.startsWith(".flip7-") && it.extension == "tmp" }
            .forEach { file ->
                try {
                    val record = Json.decodeFromString<StoredFlip7Draft>(file.readText())
                    // Temporary names are random, so only .json files must carry the name derived
                    // from their own scope.
                    require(file.extension == "tmp" || file(record.scope).name == file.name) {
                        "Draft scope mismatch"
                    }
                    // Only baseUrl and userId are compared, so the third argument to create does
                    // not affect which files match.
                    if (record.scope.baseUrl == scope.baseUrl && record.scope.userId == scope.userId) Files.delete(file.toPath())
                } catch (e: Exception) {
                    // Keeps going so the other files are still removed, then fails once at the
                    // end.
                    cleanupFailed = true
                }
            }
        check(!cleanupFailed) { "Some local drafts could not be identified or removed" }
    }

    private fun file(scope: PhaseDraftScope): File {
        // The name depends only on the scope: 64 hex characters plus ".json", the same for equal
        // scopes.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((Flip7Ruleset + Json.encodeToString(scope)).toByteArray())
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        return File(directory, "$digest.json")
    }

    private companion object {
        /** Serializes filesystem operations across all store instances. */
        val lock = Any()
    }
}
