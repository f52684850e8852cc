/*
 * Turns account export JSON into pretty-printed text, names the export file by date and writes the
 * text as UTF-8.
 */
package de.ralvevel.android.core.service

import java.io.IOException
import java.io.OutputStream
import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

private val accountExportJson = Json { prettyPrint = true }

fun serializeAccountExport(export: JsonObject): String =
  accountExportJson.encodeToString(JsonObject.serializer(), export)

/**
 * The date appears in ISO yyyy-MM-dd form.
 */
fun accountExportFileName(date: LocalDate = LocalDate.now()): String = "ralvevel-daten-$date.json"

@Throws(IOException::class)
fun writeAccountExport(output: OutputStream, content: String) {
  // use closes the writer and with it the given stream.
  output.bufferedWriter(Charsets.UTF_8).use { it.write(content) }
}
