/*
 * Serves, read only, the alarm sounds that VariedSounds hands out as
 * content://<package>.alarm-sounds URIs: builtin/<id> opens the prepared copy of a built-in sound
 * and import/<name> an imported sound kept under its content hash; anything else is not found.
 */
package com.torbevio.snoozeandlose

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class AlarmSoundProvider : ContentProvider() {
  override fun onCreate() = true

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

  /** Built-in sounds are WAV files; imported ones may be any audio format. */
  override fun getType(uri: Uri) = if (uri.pathSegments.firstOrNull() == "builtin") "audio/x-wav" else "audio/*"

  private fun file(uri: Uri): File {
    val context = context ?: throw FileNotFoundException("Alarm sounds are unavailable")
    val (kind, name) = uri.pathSegments.takeIf { it.size == 2 } ?: throw FileNotFoundException("Unknown alarm sound")
    return when (kind) {
      "builtin" -> VariedSounds.builtinFile(context, name)
      "import" -> File(VariedSounds.directory(context), name).takeIf(File::isFile)
      else -> null
    } ?: throw FileNotFoundException("Unknown alarm sound")
  }

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
