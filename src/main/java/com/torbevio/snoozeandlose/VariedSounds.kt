/*
 * Resolves an alarm sound id to a content URI and creates a matching notification channel for it.
 * Built-in ids are copied from raw resources into app storage. Other sources are size-checked,
 * test-decoded and stored under the SHA-256 of their bytes. prepare drives the whole path, calling
 * builtinFile, validate and hash, and any failure falls back to the built-in "alarm". The only
 * shared state is preparedBuiltins, which is touched only inside the synchronized builtinFile.
 */
package com.torbevio.snoozeandlose

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlin.math.max
import org.json.JSONObject

object VariedSounds {
  private val builtins = setOf("alarm", "dawn", "bells", "pulse", "rise")
  /**
   * In-memory record of the built-ins copied since the process started, so each one is rewritten
   * from its resource once per process.
   */
  private val preparedBuiltins = mutableSetOf<String>()

  /**
   * mkdirs runs on every call, and an existing directory is fine because its result is ignored.
   */
  fun directory(context: Context): File = File(context.filesDir, "native-alarm-sounds").apply { mkdirs() }

  /**
   * Gives lowercase hex, two digits per byte, so a SHA-256 digest always yields 64 characters.
   */
  fun hash(value: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it) }

  fun attributes(): AudioAttributes =
    AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ALARM)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()

  /**
   * Uses the same authority that prepare checks when it decides whether an imported URI can be
   * reused as is.
   */
  fun builtinUri(context: Context, id: String): Uri =
    Uri.parse("content://${context.packageName}.alarm-sounds/builtin/$id")

  /**
   * Synchronized so two callers never write the same .tmp file or race on preparedBuiltins.
   */
  @Synchronized
  fun builtinFile(context: Context, id: String): File {
    if (!builtins.contains(id)) throw FileNotFoundException("Unknown built-in sound")
    val resourceId = context.resources.getIdentifier(id, "raw", context.packageName)
    if (resourceId == 0) throw FileNotFoundException("Missing built-in sound")
    val target = File(directory(context), "$id.wav")
    // Copies again when this process has not prepared the id yet or when the stored file has
    // disappeared.
    if (!preparedBuiltins.contains(id) || !target.exists()) {
      val temporary = File(directory(context), "$id.tmp")
      context.resources.openRawResource(resourceId).use { input ->
        FileOutputStream(temporary).use { output -> input.copyTo(output) }
      }
      if (!temporary.renameTo(target)) throw IllegalStateException("Unable to store built-in sound")
      preparedBuiltins.add(id)
    }
    return target
  }

  /**
   * Returns normally only once the decoder emits a non-empty output buffer, and otherwise throws
   * IllegalArgumentException. The finally block releases the codec and extractor on every path.
   */
  fun validate(context: Context, uri: Uri) {
    val extractor = MediaExtractor()
    var decoder: MediaCodec? = null
    try {
      extractor.setDataSource(context, uri, null)
      // Only the first track with an audio/ MIME type is checked, and any later audio tracks are
      // ignored.
      val track = (0 until extractor.trackCount).firstOrNull {
        extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
      } ?: throw IllegalArgumentException("The file contains no audio")
      extractor.selectTrack(track)
      val format = extractor.getTrackFormat(track)
      decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
      decoder.configure(format, null, null, 0)
      decoder.start()

      // Decode until the first non-empty output buffer appears, giving up after five seconds.
      val deadlineMs = SystemClock.elapsedRealtime() + 5_000L
      val info = MediaCodec.BufferInfo()
      var inputComplete = false
      while (SystemClock.elapsedRealtime() < deadlineMs) {
        if (!inputComplete) {
          // The timeout is in microseconds, so each dequeue waits at most 10 ms before the loop
          // re-checks the deadline.
          val inputIndex = decoder.dequeueInputBuffer(10_000)
          if (inputIndex >= 0) {
            val inputBuffer = decoder.getInputBuffer(inputIndex)!!
            val size = extractor.readSampleData(inputBuffer, 0)
            // readSampleData returns a negative size at end of input, which is queued as an empty
            // buffer flagged END_OF_STREAM.
            inputComplete = size < 0
            decoder.queueInputBuffer(
              inputIndex,
              0,
              max(size, 0),
              if (inputComplete) 0 else extractor.sampleTime,
              if (inputComplete) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0,
            )
            if (!inputComplete) extractor.advance()
          }
        }

        // Negative indices, such as try-again or format-changed, just continue the loop until the
        // deadline.
        val outputIndex = decoder.dequeueOutputBuffer(info, 10_000)
        if (outputIndex >= 0) {
          val producedAudio = info.size > 0
          decoder.releaseOutputBuffer(outputIndex, false)
          if (producedAudio) return
          // End of stream without any audio data ends the loop early, so the method throws instead
          // of waiting out the five seconds.
          if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
        }
      }
      throw IllegalArgumentException("The selected audio could not be decoded")
    } finally {
      decoder?.let {
        try {
          // stop can throw when the codec is in an error state, and swallowing that lets release
          // still run.
          it.stop()
        } catch (_: Exception) {
        }
        it.release()
      }
      extractor.release()
    }
  }

  fun prepare(context: Context, id: String, source: String?): JSONObject {
    var fallback = false
    val uri: Uri = try {
      if (builtins.contains(id)) {
        builtinFile(context, id)
        builtinUri(context, id)
      } else {
        if (source == null) throw IllegalArgumentException("An imported sound URI is required")
        val parsed = Uri.parse(source)
        // A URI already under this app's import path is only re-validated, not copied again.
        if (parsed.authority == "${context.packageName}.alarm-sounds" && parsed.pathSegments.firstOrNull() == "import") {
          validate(context, parsed)
          parsed
        } else {
          // Copy into app storage, then keep it under its content hash.
          val temporary = File.createTempFile("import-", ".tmp", directory(context))
          try {
            context.contentResolver.openInputStream(parsed)?.use { input ->
              FileOutputStream(temporary).use { output ->
                val buffer = ByteArray(16 * 1024)
                var total = 0L
                var read: Int
                while (input.read(buffer).also { read = it } >= 0) {
                  total += read
                  // The limit is 50 × 1024 × 1024 = 52,428,800 bytes and is checked before the
                  // chunk is written, so no temporary file grows past it.
                  if (total > 50L * 1024L * 1024L) throw IllegalArgumentException("Alarm audio must be smaller than 50 MB")
                  output.write(buffer, 0, read)
                }
              }
            } ?: throw IllegalArgumentException("Cannot read selected audio")
            validate(context, Uri.fromFile(temporary))
            // Identical content gives an identical name, so importing the same audio twice reuses
            // the existing file.
            val name = hash(temporary.readBytes())
            val target = File(directory(context), name)
            if (target.exists() || temporary.renameTo(target)) {
              Uri.parse("content://${context.packageName}.alarm-sounds/import/$name")
            } else {
              throw IllegalStateException("Cannot retain alarm sound")
            }
          } finally {
            temporary.delete()
          }
        }
      }
    } catch (_: Exception) {
      // Any failure falls back to the default built-in alarm sound.
      fallback = true
      builtinFile(context, "alarm")
      builtinUri(context, "alarm")
    }

    // Takes the first 24 hex characters, which is 96 bits of the URI's hash, so each distinct
    // sound URI gets its own channel id.
    val fingerprint = hash(uri.toString().toByteArray(Charsets.UTF_8)).take(24)
    val channelId = "varied-alarm-v1-$fingerprint"
    val manager = context.getSystemService(NotificationManager::class.java)
    // Channels only exist from API 26, but the channelId is still returned on older versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        channelId,
        if (fallback) "Alarm: default" else "Alarm: $id",
        NotificationManager.IMPORTANCE_HIGH,
      )
      channel.setSound(uri, attributes())
      channel.enableVibration(true)
      channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      // Do Not Disturb is bypassed only when the app currently holds notification policy access.
      channel.setBypassDnd(manager.isNotificationPolicyAccessGranted)
      manager.createNotificationChannel(channel)
    }

    // On fallback the reported id is "alarm", not the id that was requested.
    return JSONObject()
      .put("id", if (fallback) "alarm" else id)
      .put("channelId", channelId)
      .put("soundUri", uri.toString())
      .put("usedFallback", fallback)
  }
}
