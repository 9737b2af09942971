/*
 * Tests VariedSounds.prepare against Robolectric's content resolver, notification manager and
 * media shadows. Each case prepares a sound, then checks the returned JSON, the notification
 * channel named by channelId, and the bytes that AlarmSoundProvider serves. A shadow
 * MediaExtractor and a pass-through decoder for audio/raw stand in for the media stack, so a file
 * that begins with RIFF yields one audio track.
 */
package com.torbevio.snoozeandlose

import android.app.NotificationManager
import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VariedSoundsTest.WavExtractor::class])
class VariedSoundsTest {
  /** The media stack's part: a file that starts as a WAV file holds one PCM audio track. */
  @Implements(MediaExtractor::class)
  class WavExtractor : ShadowMediaExtractor() {
    /**
     * Reads the whole file to test its first four bytes. A RIFF file gets one mono 8000 Hz
     * audio/raw track holding everything after the 44-byte WAV header, so a 1044-byte file gives
     * 1000 sample bytes. Any other file gets no track.
     */
    @Implementation
    override fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
      val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
      if (bytes.decodeToString(0, 4) == "RIFF") {
        addTrack(DataSource.toDataSource(context, uri, headers), MediaFormat.createAudioFormat("audio/raw", 8000, 1), bytes.copyOfRange(44, bytes.size))
      }
      // The parent still records the data source, after any track has been added.
      super.setDataSource(context, uri, headers)
    }
  }

  private val app = RuntimeEnvironment.getApplication()

  @Before
  fun phone() {
    Robolectric.setupContentProvider(AlarmSoundProvider::class.java)
    // Copies each input buffer to the output unchanged, so the decoded PCM equals the file's
    // sample bytes.
    ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(1024, 1024) { input, output -> output.put(input) })
  }

  /**
   * Lowercase hex, two digits per byte: 64 characters for SHA-256.
   */
  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  private fun read(uri: String) = app.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }

  private fun channelOf(prepared: JSONObject) = app.getSystemService(NotificationManager::class.java).getNotificationChannel(prepared.getString("channelId"))

  private fun source(name: String, bytes: ByteArray) = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) }).toString()

  @Test
  fun builtInSoundIsCopiedGivenItsChannelAndServed() {
    val prepared = VariedSounds.prepare(app, "dawn", null)
    val uri = "content://${app.packageName}.alarm-sounds/builtin/dawn"
    assertEquals(uri, prepared.getString("soundUri"))
    assertFalse(prepared.getBoolean("usedFallback"))
    // The channel id comes from the sound URI, not the sound name: the prefix plus the first 24
    // hex characters of the URI's SHA-256.
    assertEquals("varied-alarm-v1-" + sha256(uri.toByteArray()).take(24), prepared.getString("channelId"))
    assertEquals("Alarm: dawn", channelOf(prepared).name)
    assertEquals(uri, channelOf(prepared).sound.toString())
    val raw = app.resources.openRawResource(R.raw.dawn).use { it.readBytes() }
    // A built-in sound is copied byte for byte to files/native-alarm-sounds/<name>.wav, and the
    // provider serves those same bytes as WAV.
    assertArrayEquals(raw, File(app.filesDir, "native-alarm-sounds/dawn.wav").readBytes())
    assertArrayEquals(raw, read(uri))
    assertEquals("audio/x-wav", app.contentResolver.getType(Uri.parse(uri)))
  }

  @Test
  fun importedSoundIsKeptUnderItsHashAndServed() {
    val wav = app.resources.openRawResource(R.raw.pulse).use { it.readBytes() }
    val prepared = VariedSounds.prepare(app, "my-ring", source("ring.wav", wav))
    // An imported sound is addressed by the SHA-256 of its content, not by its file name ring.wav.
    val uri = "content://${app.packageName}.alarm-sounds/import/${sha256(wav)}"
    assertEquals(uri, prepared.getString("soundUri"))
    assertEquals("Alarm: my-ring", channelOf(prepared).name)
    assertArrayEquals(wav, read(uri))
    // Passing the served content URI back in returns that same URI.
    assertEquals(uri, VariedSounds.prepare(app, "my-ring", uri).getString("soundUri"))
  }

  @Test
  fun unreadableOrUndecodableSoundFallsBackToTheAlarm() {
    // Two failures: a text file with no RIFF header, and a file URI whose file was never written.
    for (source in listOf(source("notes.txt", "not audio".toByteArray()), Uri.fromFile(File(app.cacheDir, "gone.wav")).toString())) {
      val prepared = VariedSounds.prepare(app, "broken", source)
      // Both fall back to the built-in sound alarm, under the channel name Alarm: default rather
      // than the requested name broken.
      assertTrue(prepared.getBoolean("usedFallback"))
      assertEquals("alarm", prepared.getString("id"))
      assertEquals("content://${app.packageName}.alarm-sounds/builtin/alarm", prepared.getString("soundUri"))
      assertEquals("Alarm: default", channelOf(prepared).name)
    }
  }
}
