/*
 * Plays a decoded PCM file as an endless loop through a streaming AudioTrack that one worker
 * thread feeds. create derives the track format and buffer from DecodedAlarmAudio. startMuted then
 * starts the track silent and blocks until the worker has written audio, after which makeAudible
 * raises the volume. The caller and the worker share only volatile flags and a latch. release
 * stops the thread and the track and deletes the PCM file, so a player is used once.
 */
package com.torbevio.snoozeandlose

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.math.max

internal class PcmLoopPlayer private constructor(
  private val pcmFile: File,
  private val audioTrack: AudioTrack,
  private val ioBufferSize: Int,
) {
  /**
   * Counted down on the first successful write and again in streamLoop's finally block, so
   * startMuted must read primed to tell success from failure.
   */
  private val firstWrite = CountDownLatch(1)
  @Volatile
  private var primed = false
  @Volatile
  private var running = true
  /**
   * elapsedRealtime of the latest nonzero write, and 0 until the first write.
   */
  @Volatile
  private var lastWriteAt = 0L
  private val worker = Thread(::streamLoop, "AlarmPcmLoop")

  fun startMuted() {
    audioTrack.setVolume(0f)
    audioTrack.play()
    worker.start()
    // Waits at most FIRST_WRITE_TIMEOUT_MS (1 s). A timeout throws but leaves the worker and the
    // track running until release is called.
    if (!firstWrite.await(FIRST_WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
      throw IllegalStateException("Timed out priming decoded alarm audio")
    }
    check(primed) { "Decoded alarm audio could not prime its output stream" }
  }

  /** True while the loop is still writing to a playing track; see [AlarmOutputLiveness]. */
  fun hasLiveOutput(): Boolean = AlarmOutputLiveness.live(
    running,
    worker.isAlive,
    primed,
    audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING,
    lastWriteAt,
    SystemClock.elapsedRealtime(),
  )

  fun makeAudible() {
    audioTrack.setVolume(1f)
  }

  fun release() {
    // Clearing running and interrupting the worker ends the loop, and errors from a worker blocked
    // on the released track are swallowed in streamLoop.
    running = false
    worker.interrupt()
    try {
      audioTrack.pause()
      audioTrack.flush()
      audioTrack.stop()
    } catch (_: Exception) {
    }
    try {
      audioTrack.release()
    } catch (_: Exception) {
    }
    pcmFile.delete()
  }

  private fun streamLoop() {
    try {
      RandomAccessFile(pcmFile, "r").use { input ->
        val buffer = ByteArray(ioBufferSize)
        while (running) {
          // Rewinds at the end of the file so the next read starts the sound over without a break
          // in the write stream.
          if (input.filePointer >= input.length()) {
            input.seek(0)
          }
          val read = input.read(buffer)
          if (read <= 0) {
            input.seek(0)
            continue
          }
          var offset = 0
          while (running && offset < read) {
            // Blocking writes may return fewer bytes than asked, so the inner loop resends the
            // rest until the chunk is written or playback stops. A ByteBuffer write, unlike a
            // byte-array one, also takes float PCM.
            val chunk = ByteBuffer.wrap(buffer, offset, read - offset)
            val written = audioTrack.write(chunk, read - offset, AudioTrack.WRITE_BLOCKING)
            // Negative results are AudioTrack error codes, and throwing here ends the loop and the
            // worker thread.
            if (written < 0) {
              throw IllegalStateException("AudioTrack write failed with code $written")
            }
            // A zero-byte write leaves offset unchanged, and the inner loop retries while running
            // stays set.
            if (written > 0) {
              offset += written
              lastWriteAt = SystemClock.elapsedRealtime()
              primed = true
              firstWrite.countDown()
            }
          }
        }
      }
    } catch (_: Exception) {
      // Read or write failures, including those after release(), end the loop.
    } finally {
      firstWrite.countDown()
    }
  }

  companion object {
    private const val FIRST_WRITE_TIMEOUT_MS = 1_000L

    fun create(decoded: DecodedAlarmAudio, audioAttributes: AudioAttributes): PcmLoopPlayer {
      val channelMask = when (decoded.channelCount) {
        1 -> AudioFormat.CHANNEL_OUT_MONO
        2 -> AudioFormat.CHANNEL_OUT_STEREO
        4 -> AudioFormat.CHANNEL_OUT_QUAD
        6 -> AudioFormat.CHANNEL_OUT_5POINT1
        8 -> AudioFormat.CHANNEL_OUT_7POINT1_SURROUND
        else -> throw IllegalArgumentException(
          "Unsupported alarm audio channel count: ${decoded.channelCount}",
        )
      }
      val bytesPerSample = when (decoded.pcmEncoding) {
        AudioFormat.ENCODING_PCM_8BIT -> 1
        AudioFormat.ENCODING_PCM_16BIT -> 2
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
        AudioFormat.ENCODING_PCM_32BIT -> 4
        AudioFormat.ENCODING_PCM_FLOAT -> 4
        else -> throw IllegalArgumentException(
          "Unsupported decoded PCM encoding: ${decoded.pcmEncoding}",
        )
      }
      val bytesPerFrame = bytesPerSample * decoded.channelCount
      val minimumBufferSize = AudioTrack.getMinBufferSize(
        decoded.sampleRate,
        channelMask,
        decoded.pcmEncoding,
      )
      if (minimumBufferSize <= 0) {
        throw IllegalStateException("Unable to allocate alarm AudioTrack buffer")
      }
      // Uses four times the minimum with a 64 KiB floor, trimmed to whole frames. Example: a 3528
      // byte minimum gives 65536, and for 24-bit stereo with 6 byte frames 65536 % 6 = 4, so the
      // size is 65532.
      val bufferSize = max(minimumBufferSize * 4, 64 * 1024)
      val alignedBufferSize = bufferSize - (bufferSize % bytesPerFrame)
      val audioTrack = AudioTrack.Builder()
        .setAudioAttributes(audioAttributes)
        .setAudioFormat(
          AudioFormat.Builder()
            .setEncoding(decoded.pcmEncoding)
            .setSampleRate(decoded.sampleRate)
            .setChannelMask(channelMask)
            .build(),
        )
        .setBufferSizeInBytes(alignedBufferSize)
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build()
      // An uninitialized track is released before throwing so it is not left open.
      if (audioTrack.state != AudioTrack.STATE_INITIALIZED) {
        audioTrack.release()
        throw IllegalStateException("Decoded alarm AudioTrack failed to initialize")
      }
      // The aligned size is also the read chunk size, so each file read is at most one track
      // buffer.
      return PcmLoopPlayer(decoded.file, audioTrack, alignedBufferSize)
    }
  }
}
