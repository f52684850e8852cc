/*
 * Keeps at most one unresolved start draft per scope, as a JSON file named by a SHA-256 hash of
 * that scope. prepare creates a draft, save writes it atomically, load reads it back and remove
 * deletes it. removeAccount marks an account deleted and clears its drafts, after which
 * requireActive makes load, prepare and save fail. All public methods hold one lock shared by
 * every instance.
 */
package de.ralvevel.android.core.starts

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

const val StartDraftDirectory = "start-drafts"

class StartDraftStore(
    private val directory: File
) {
    /**
     * Returns null when no file exists, and throws if the stored scope differs from the requested
     * one.
     */
    fun load(scope: StartScope): StartDraft? = synchronized(lock) {
        requireActive(scope)
        val file = file(scope)
        if (!file.exists()) {
            return@synchronized null
        }
        val draft = Json.decodeFromString<StartDraft>(file.readText())
        require(draft.scope == scope)
        draft
    }

    fun prepare(scope: StartScope, path: String, payload: String, now: Long): StartDraft =
        synchronized(lock) {
            // The nested load takes the same lock again, which is allowed because the lock is
            // reentrant; this keeps one unresolved draft per scope until remove clears it.
            check(load(scope) == null) { "An unresolved start already exists" }
            val draft = StartDraft(
                scope = scope,
                path = path,
                payload = payload,
                key = "gtq-start-v1.$now.${UUID.randomUUID()}",
                issuedAt = now
            )
            save(draft)
            draft
        }

    fun save(draft: StartDraft): Path = synchronized(lock) {
        requireActive(draft.scope)
        Files.createDirectories(directory.toPath())
        // The temporary file is created in the target directory so the move stays atomic, and its
        // .start- and .tmp affixes let removeAccount find leftover files.
        val temporary = Files.createTempFile(directory.toPath(), ".start-", ".tmp")
        try {
            FileOutputStream(temporary.toFile()).use { output ->
                output.write(Json.encodeToString(draft).encodeToByteArray())
                output.fd.sync()
            }
            Files.move(temporary, file(draft.scope).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move this finds nothing; after a failure it removes the partial
            // file.
            Files.deleteIfExists(temporary)
        }
    }

    fun remove(scope: StartScope) {
        synchronized(lock) {
            Files.deleteIfExists(file(scope).toPath())
        }
    }

    fun removeAccount(baseUrl: String, userId: Int) = synchronized(lock) {
        val scope = StartScope.create(baseUrl, userId, StartSlots.Meeting)
        val deleted = deletedAccountFile(scope)
        // The account is revoked in memory first, so new drafts are refused even if the marker
        // write fails.
        revoked.add(deleted.absolutePath)
        var failure: Exception? = null
        try {
            Files.createDirectories(directory.toPath())
            FileOutputStream(deleted).use { output -> output.fd.sync() }
        } catch (exception: Exception) {
            failure = exception
        }
        (directory.listFiles()
            ?.filter { it.extension == "json" || it.name.startsWith(".start-") && it.extension == "tmp" } ?: throw IOException("Start draft directory cannot be read", failure))
            .forEach { file ->
                try {
                    val draft = Json.decodeFromString<StartDraft>(file.readText(Charsets.UTF_8))
                    // A .json file whose name is not the hash of its own scope counts as a failure
                    // and is kept.
                    require(file.extension == "tmp" || file(draft.scope).name == file.name)
                        // Only baseUrl and userId are compared, so drafts in every slot of the
                        // account are deleted.
                        if (draft.scope.baseUrl == scope.baseUrl && draft.scope.userId == scope.userId) {
                            Files.delete(file.toPath())
                        }
                } catch (exception: Exception) {
                    // The first error becomes the cause and later ones are attached as suppressed,
                    // so every file is still tried.
                    failure = failure?.apply { addSuppressed(exception) } ?: exception
                }
            }
        failure?.let { throw IOException("Start draft cleanup incomplete", it) }
    }

    private fun requireActive(scope: StartScope) {
        val deleted = deletedAccountFile(scope)
        check(deleted.absolutePath !in revoked && !deleted.exists()) { "Start account was deleted" }
        check(!directory.exists() || directory.isDirectory) { "Start draft directory cannot be read" }
    }

    // Marker file that blocks further drafts for an account once it has been removed.
    private fun deletedAccountFile(scope: StartScope): File {
        // Uses the Meeting slot so every slot of one account shares one marker.
        val account = StartScope.create(scope.baseUrl, scope.userId, StartSlots.Meeting)
        return File(directory, ".deleted-${file(account).name.removeSuffix(".json")}")
    }

    private fun file(scope: StartScope): File {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(Json.encodeToString(scope).encodeToByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return File(directory, "$digest.json")
    }

    private companion object {
        val lock = Any()
        /**
         * This set lives only in memory, so after a restart only the marker file blocks the
         * account.
         */
        val revoked = mutableSetOf<String>()
    }
}
