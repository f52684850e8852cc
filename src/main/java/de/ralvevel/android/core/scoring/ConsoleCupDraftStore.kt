/*
 * Keeps at most one console-cup draft per scope as a JSON file whose name is a hash of that scope,
 * so load, save and remove go straight to the file. Every operation holds a lock shared by all
 * instances. removeAccount cannot work from the hashed names, so it reads each file instead.
 */
package de.ralvevel.android.core.scoring

import de.ralvevel.android.core.model.ConsoleCupProfile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.serialization.json.Json

class ConsoleCupDraftStore(private val directory: File) {
    fun load(scope: PhaseDraftScope): StoredConsoleCupDraft? = synchronized(lock) {
        val target = file(scope)
        if (!target.exists()) return null
        val stored = Json.decodeFromString<StoredConsoleCupDraft>(target.readText(Charsets.UTF_8))
        // The decoded scope must equal the requested one, or require throws instead of returning
        // another scope's draft.
        require(stored.scope == scope) { "Draft scope mismatch" }
        stored
    }

    // Writes to a synced temporary file first, then atomically replaces the target.
    fun save(record: StoredConsoleCupDraft): Path = synchronized(lock) {
        Files.createDirectories(directory.toPath())
        val temporary = Files.createTempFile(directory.toPath(), ".console-cup-", ".tmp")
        try {
            FileOutputStream(temporary.toFile()).use { stream ->
                stream.write(Json.encodeToString(record).toByteArray(Charsets.UTF_8))
                stream.fd.sync()
            }
            Files.move(
                temporary,
                file(record.scope).toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the temporary path is gone, so this only clears leftovers
            // from a failed write or move.
            Files.deleteIfExists(temporary)
        }
    }

    @Throws(IOException::class)
    fun remove(scope: PhaseDraftScope): Boolean = synchronized(lock) {
        Files.deleteIfExists(file(scope).toPath())
    }

    fun removeAccount(baseUrl: String, userId: Int) {
        synchronized(lock) {
            // Only baseUrl and userId of this scope are compared below; the third argument plays
            // no part in matching.
            val scope = PhaseDraftScope.create(baseUrl, userId, 1)
            if (!directory.exists()) return
            var failed = false
            // listFiles gives null when the directory can't be listed, and that reaches the throw
            // below. The filter also takes in leftover temporary files from save.
            directory.listFiles()
                ?.filter { file ->
                    file.extension == "json" ||
                        (file.name.startsWith(".console-cup-") && file.extension == "tmp")
                }
                ?.forEach { file ->
                    try {
                        val stored = Json.decodeFromString<StoredConsoleCupDraft>(
                            file.readText(Charsets.UTF_8),
                        )
                        // A json file must carry the name its own scope hashes to. Temporary files
                        // are exempt because their names are random.
                        if (file.extension != "tmp" && this.file(stored.scope).name != file.name) {
                            throw IllegalArgumentException("Draft scope mismatch")
                        }
                        val matches = stored.scope.baseUrl == scope.baseUrl &&
                            stored.scope.userId == scope.userId
                        if (matches) {
                            Files.delete(file.toPath())
                        }
                    } catch (e: Exception) {
                        // A decode, name or delete failure is recorded and the scan goes on, so
                        // other matching drafts are still removed before check throws.
                        failed = true
                    }
                } ?: throw IllegalArgumentException("Draft directory cannot be read")
            check(!failed) { "Some local drafts could not be identified or removed" }
        }
    }

    // File name is the hex SHA-256 of the profile id followed by the serialized scope.
    private fun file(scope: PhaseDraftScope): File {
        val digest = MessageDigest.getInstance("SHA-256")
        val identity = "$ConsoleCupProfile${Json.encodeToString(scope)}"
        val bytes = digest.digest(identity.toByteArray(Charsets.UTF_8))
        // Each byte is masked to 0..255 and written as two hex digits, which gives a 64-character
        // name.
        val name = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return File(directory, "$name.json")
    }

    private companion object {
        val lock = Any()
    }
}
