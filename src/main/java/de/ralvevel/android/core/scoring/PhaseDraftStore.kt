/*
 * Keeps one JSON draft per scope in a directory, naming each file by a hash of its scope. Every
 * operation takes one lock held in the companion object, so loads, atomic saves, removals and
 * account-wide sweeps never overlap across store instances in the process.
 */
package de.ralvevel.android.core.scoring

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PhaseDraftStore(private val directory:File) {
    /**
     * Returns null when no file exists. A file whose stored scope differs from the requested scope
     * throws.
     */
    fun load(scope:PhaseDraftScope):StoredPhaseDraft?=synchronized(lock){val f=file(scope);if(!f.exists())null else Json.decodeFromString<StoredPhaseDraft>(f.readText()).also{require(it.scope==scope){"Draft scope mismatch"}}}
    /**
     * Writes to a temp file in the same directory, syncs it and atomically replaces the target, so
     * a reader sees either the old draft or the new one. After a successful move the finally has
     * nothing left to delete.
     */
    fun save(record:StoredPhaseDraft):Path=synchronized(lock){directory.toPath().createDirectories();val t=Files.createTempFile(directory.toPath(),".phase-",".tmp");try{FileOutputStream(t.toFile()).use{it.write(Json.encodeToString(record).encodeToByteArray());it.fd.sync()};Files.move(t,file(record.scope).toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING)}finally{t.deleteIfExists()}}
    fun remove(scope:PhaseDraftScope)=synchronized(lock){file(scope).toPath().deleteIfExists()}
    fun removeAccount(baseUrl:String,userId:Int){
        synchronized(lock){
            // Built only to normalize and check baseUrl and userId; the session is never compared.
            val scope=PhaseDraftScope.create(baseUrl,userId,1)
            if(!directory.exists())return
            val files=requireNotNull(directory.listFiles()){"Draft directory cannot be read"}
            var failed=false
            files.filter{it.extension=="json"||it.name.startsWith(".phase-")&&it.extension=="tmp"}.forEach{file->
                try{
                    val draft=Json.decodeFromString<StoredPhaseDraft>(file.readText())
                    if(file.extension!="tmp"){require(this.file(draft.scope).name==file.name){"Draft scope mismatch"}}
                    if(draft.scope.baseUrl==scope.baseUrl&&draft.scope.userId==scope.userId){ Files.delete(file.toPath()) }
                }catch(_:Exception){ failed=true }
            }
            // Every file is tried before this throws, so one unreadable file does not stop the
            // others from being deleted.
            check(!failed){"Some local drafts could not be identified or removed"}
        }
    }
    // Draft file name is the hex SHA-256 of the serialized scope
    private fun file(scope:PhaseDraftScope):File{val h=MessageDigest.getInstance("SHA-256").digest(Json.encodeToString(scope).encodeToByteArray()).joinToString(""){ "%02x".format(it.toInt().and(255)) };return File(directory,"$h.json")}
    private companion object{ val lock=Any() }
}
