/*
 * Bridges alarm playback to React Native, preparing an alarm sound silently and making it audible
 * later for one occurrence, identified by an owner ID. The bundled sample loops through a
 * SoundPool. A custom URI is decoded on a background thread into a raw PCM cache file and handed
 * to a PcmLoopPlayer. If neither prepared source can be unmuted, a looping MediaPlayer fallback
 * starts at full volume. State changes run in posts to the main looper, and a generation counter
 * with the owner ID makes callbacks from replaced or stopped requests discard themselves. Callers
 * prepare, then call makeAlarmAudible, then stopAlarm; a new prepare replaces whatever was active.
 */
package com.torbevio.snoozeandlose

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

class AlarmAudioModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val audioManager =
        reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var wakeLock: PowerManager.WakeLock? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    private var player: MediaPlayer? = null
    private var pcmLoopPlayer: PcmLoopPlayer? = null
    private var decodeThread: Thread? = null
    private var pendingPrepare: Promise? = null
    private var prepareTimeout: Runnable? = null
    private var soundPool: SoundPool? = null
    /**
     * Zero means no sample is loaded or no stream is playing, which matches SoundPool's failure
     * return for load and play.
     */
    private var soundId = 0
    private var soundStreamId = 0
    /**
     * Only these two fields are read by the decode thread, to cancel itself; every other field is
     * touched only on the main looper.
     */
    @Volatile private var generation = 0
    @Volatile private var activeOwnerId: String? = null
    /**
     * Becomes true only through makeAlarmAudible or the fallback player, so a prepared but still
     * muted loop never counts as live output.
     */
    private var audibleOwnership = false

    private val alarmAudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    /**
     * The listener does nothing, so losing focus never pauses or ducks the alarm.
     */
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { }

    override fun getName(): String = "AlarmAudioModule"

    @ReactMethod
    fun isAlarmOutputLive(ownerId: String, promise: Promise) {
        mainHandler.post {
            try {
                // Live output needs three things: the same owner, audible ownership, and at least
                // one of the three outputs active. For example, it is false right after a
                // successful prepare and before makeAlarmAudible.
                val isLive = activeOwnerId == ownerId &&
                    audibleOwnership && ((soundPool != null && soundStreamId != 0) ||
                    pcmLoopPlayer?.hasLiveOutput() == true ||
                    player?.isPlaying == true)
                promise.resolve(isLive)
            } catch (error: Exception) {
                promise.reject("alarm_audio_state_unavailable", error)
            }
        }
    }

    @ReactMethod
    fun prepareBundledAlarm(ownerId: String, promise: Promise) {
        mainHandler.post {
            // Raising the generation makes the load listener, decode thread and timeout from any
            // earlier prepare see a mismatch and back out.
            generation += 1
            val requestedGeneration = generation
            // The earlier caller's promise is rejected before teardown, so it settles as replaced
            // rather than hanging until its timeout.
            rejectPendingPrepare("alarm_audio_replaced", "Alarm audio was replaced")
            releasePlayer()
            // Set only after releasePlayer clears the previous occurrence.
            activeOwnerId = ownerId
            audibleOwnership = false
            pendingPrepare = promise

            try {
                val pool = SoundPool.Builder()
                    .setMaxStreams(1)
                    .setAudioAttributes(alarmAudioAttributes)
                    .build()
                soundPool = pool
                // The load callback is re-posted to the main looper so it runs in order with other
                // state changes. It also checks pool identity, because a newer prepare may already
                // have swapped the pool.
                pool.setOnLoadCompleteListener { loadedPool, loadedSoundId, status ->
                    mainHandler.post {
                        if (requestedGeneration != generation || activeOwnerId != ownerId ||
                            soundPool !== loadedPool) {
                            // This pool is no longer tracked in soundPool, so it is released here
                            // directly, and any error from an already released pool is ignored.
                            releaseDetachedSoundPool(loadedPool)
                            return@post
                        }

                        clearPrepareTimeout()
                        // SoundPool reports success as status 0. Comparing the ID makes sure the
                        // callback belongs to the sample loaded below.
                        if (status != 0 || loadedSoundId != soundId) {
                            failPrepare(
                                "alarm_audio_prepare_failed",
                                IllegalStateException("SoundPool load failed with status=$status")
                            )
                            return@post
                        }

                        try {
                            // Start the loop muted; makeAlarmAudible raises the volume later.
                            soundStreamId = loadedPool.play(loadedSoundId, 0f, 0f, 1, -1, 1f)
                            if (soundStreamId == 0) {
                                throw IllegalStateException(
                                    "Bundled alarm sample could not start"
                                )
                            }
                            pendingPrepare?.resolve(null)
                            pendingPrepare = null
                        } catch (error: Exception) {
                            failPrepare("alarm_audio_start_failed", error)
                        }
                    }
                }
                // The load listener posts back to this same looper, so its block runs only after
                // this block finishes, and soundId is already assigned when it is compared.
                soundId = pool.load(reactContext, R.raw.alarm, 1)
                if (soundId == 0) {
                    throw IllegalStateException("Bundled alarm sample could not load")
                }
                // On the bundled path the timeout is armed only once load has been accepted. An
                // earlier synchronous failure goes straight to failPrepare.
                schedulePrepareTimeout(requestedGeneration)
            } catch (error: Exception) {
                failPrepare("alarm_audio_prepare_failed", error)
            }
        }
    }

    @ReactMethod
    fun prepareCustomAlarm(ownerId: String, uri: String, promise: Promise) {
        mainHandler.post {
            generation += 1
            val requestedGeneration = generation
            rejectPendingPrepare("alarm_audio_replaced", "Alarm audio was replaced")
            releasePlayer()
            // Set only after releasePlayer clears the previous occurrence.
            activeOwnerId = ownerId
            audibleOwnership = false
            pendingPrepare = promise
            // On the custom path the timeout is armed before decoding starts, so a slow or stuck
            // decode still rejects after PREPARE_TIMEOUT_MS.
            schedulePrepareTimeout(requestedGeneration)

            // lateinit lets the thread's own body compare itself against decodeThread once back on
            // the main looper.
            lateinit var candidateThread: Thread
            candidateThread = Thread({
                var decoded: DecodedAlarmAudio? = null
                var candidate: PcmLoopPlayer? = null
                try {
                    // The decode runs off the main thread and polls generation and owner to stop
                    // early when it is superseded.
                    decoded = decodeCustomAlarm(uri, requestedGeneration, ownerId)
                    val loopPlayer = PcmLoopPlayer.create(decoded, alarmAudioAttributes)
                    candidate = loopPlayer
                    // Start playback muted until makeAlarmAudible is called.
                    loopPlayer.startMuted()

                    mainHandler.post {
                        // releasePlayer clears decodeThread and a newer prepare replaces it, so a
                        // thread that is no longer current releases its player instead of
                        // installing it.
                        if (requestedGeneration != generation || activeOwnerId != ownerId ||
                            decodeThread !== candidateThread) {
                            loopPlayer.release()
                            return@post
                        }

                        clearPrepareTimeout()
                        decodeThread = null
                        pcmLoopPlayer = loopPlayer
                        pendingPrepare?.resolve(null)
                        pendingPrepare = null
                    }
                } catch (error: Exception) {
                    // If a loop player was built, it is released; otherwise only the decoded file,
                    // if any, is deleted. A cancellation surfaces here as an InterruptedException.
                    candidate?.release() ?: decoded?.file?.delete()
                    mainHandler.post {
                        // A failure from a superseded request must not reject the promise of a
                        // newer request.
                        if (requestedGeneration != generation || activeOwnerId != ownerId) {
                            return@post
                        }
                        decodeThread = null
                        failPrepare("alarm_audio_prepare_failed", error)
                    }
                }
            }, "AlarmAudioDecode")
            // The assignment happens before start, and the thread reads decodeThread only inside a
            // main-looper post, so the identity check always sees this value.
            decodeThread = candidateThread
            candidateThread.start()
        }
    }

    @ReactMethod
    fun makeAlarmAudible(ownerId: String, promise: Promise) {
        mainHandler.post {
            try {
                promise.resolve(makePreparedAlarmAudible(ownerId))
            } catch (error: Exception) {
                promise.reject("alarm_audio_unmute_failed", error)
            }
        }
    }

    /**
     * Sources are tried in order: the SoundPool stream, then the PCM loop, then an existing
     * MediaPlayer. Otherwise the fallback starts. The result is true when prepared audio was
     * unmuted and false when the fallback took over. A failure to create the fallback propagates
     * to the caller's reject.
     */
    private fun makePreparedAlarmAudible(ownerId: String): Boolean {
        if (activeOwnerId != null && activeOwnerId != ownerId) {
            throw IllegalStateException("Custom alarm audio belongs to another occurrence")
        }

        audibleOwnership = true
        val preparedSoundPool = soundPool
        if (preparedSoundPool != null && soundStreamId != 0) {
            requestAlarmAudioFocus()
            acquireWakeLock()
            preparedSoundPool.setVolume(soundStreamId, 1f, 1f)
            return true
        }

        val customPlayer = pcmLoopPlayer
        if (customPlayer != null) {
            return try {
                requestAlarmAudioFocus()
                acquireWakeLock()
                customPlayer.makeAudible()
                true
            } catch (error: Exception) {
                startBundledFallbackPlayer(ownerId)
                false
            }
        }

        val bundledPlayer = player
        // The MediaPlayer branch is used only when no prepare is pending. It takes no module wake
        // lock because the fallback player is created with its own partial wake mode.
        if (bundledPlayer != null && pendingPrepare == null) {
            try {
                requestAlarmAudioFocus()
                bundledPlayer.setVolume(1f, 1f)
                return true
            } catch (error: Exception) {
                startBundledFallbackPlayer(ownerId)
                return false
            }
        }

        // Nothing prepared is ready: fall back to the bundled player.
        startBundledFallbackPlayer(ownerId)
        return false
    }

    @ReactMethod
    fun stopAlarm(ownerId: String, promise: Promise) {
        mainHandler.post {
            // A stop from a different owner resolves without touching the active alarm. With no
            // owner at all, cleanup still runs, which covers a leftover failed state.
            if (activeOwnerId != null && activeOwnerId != ownerId) {
                promise.resolve(null)
                return@post
            }
            // The generation is raised so in-flight load, decode and timeout callbacks for the
            // stopped request discard themselves.
            generation += 1
            rejectPendingPrepare("alarm_audio_stopped", "Custom alarm audio was stopped")
            clearPrepareTimeout()
            releasePlayer()
            promise.resolve(null)
        }
    }

    /**
     * Cleanup is posted, so super.invalidate runs before the teardown itself has executed.
     */
    override fun invalidate() {
        mainHandler.post {
            generation += 1
            rejectPendingPrepare("alarm_audio_invalidated", "Alarm audio module was invalidated")
            clearPrepareTimeout()
            releasePlayer()
        }
        super.invalidate()
    }

    /**
     * A failed prepare tears down all audio and clears the owner, so later isAlarmOutputLive calls
     * return false and makeAlarmAudible falls back.
     */
    private fun failPrepare(code: String, error: Exception) {
        clearPrepareTimeout()
        pendingPrepare?.reject(code, error)
        pendingPrepare = null
        releasePlayer()
    }

    private fun rejectPendingPrepare(code: String, message: String) {
        pendingPrepare?.reject(code, IllegalStateException(message))
        pendingPrepare = null
    }

    private fun clearPrepareTimeout() {
        prepareTimeout?.let { mainHandler.removeCallbacks(it) }
        prepareTimeout = null
    }

    /**
     * Prepares overwrite prepareTimeout without cancelling the older runnable, but that runnable
     * exits on its generation mismatch. The check on pendingPrepare makes a timeout after
     * resolution a no-op.
     */
    private fun schedulePrepareTimeout(requestedGeneration: Int) {
        val timeout = Runnable {
            if (requestedGeneration != generation || pendingPrepare == null) {
                return@Runnable
            }
            failPrepare(
                "alarm_audio_prepare_timeout",
                IllegalStateException("Timed out preparing alarm audio")
            )
        }
        mainHandler.postDelayed(timeout, PREPARE_TIMEOUT_MS)
        prepareTimeout = timeout
    }

    /**
     * releasePlayer clears the owner, so it is set again afterwards. MediaPlayer.create returns
     * null on failure, which is turned into an exception here.
     */
    private fun startBundledFallbackPlayer(ownerId: String) {
        generation += 1
        rejectPendingPrepare("alarm_audio_replaced", "Alarm audio was replaced")
        clearPrepareTimeout()
        releasePlayer()
        activeOwnerId = ownerId
        requestAlarmAudioFocus()
        val fallbackPlayer = MediaPlayer.create(
            reactContext,
            R.raw.alarm,
            alarmAudioAttributes,
            AudioManager.AUDIO_SESSION_ID_GENERATE
        ) ?: throw IllegalStateException("Bundled alarm audio could not be created")

        fallbackPlayer.setWakeMode(reactContext, PowerManager.PARTIAL_WAKE_LOCK)
        fallbackPlayer.isLooping = true
        fallbackPlayer.setVolume(1f, 1f)
        player = fallbackPlayer
        audibleOwnership = true
        fallbackPlayer.start()
    }

    private fun decodeCustomAlarm(
        uri: String,
        requestedGeneration: Int,
        ownerId: String
    ): DecodedAlarmAudio {
        // The file name includes the generation, so a stale decode still shutting down and a newer
        // one never write the same file. Any leftover file with that name is removed first.
        val output = File(reactContext.cacheDir, "alarm-audio-$requestedGeneration.pcm")
        output.delete()
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(reactContext, Uri.parse(uri), emptyMap<String, String>())
            var audioTrackIndex = -1
            var inputFormat: MediaFormat? = null
            // The first track with an audio MIME type is used, and any later audio tracks are
            // ignored.
            for (index in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(index)
                if (format.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                    audioTrackIndex = index
                    inputFormat = format
                    break
                }
            }
            if (audioTrackIndex < 0 || inputFormat == null) {
                throw IllegalArgumentException("Selected file does not contain decodable audio")
            }

            val mime = inputFormat.getString(MediaFormat.KEY_MIME)
                ?: throw IllegalArgumentException("Selected audio type is unavailable")
            extractor.selectTrack(audioTrackIndex)
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(inputFormat, null, null, 0)
            codec.start()

            var sourceEnded = false
            var outputEnded = false
            var totalBytes = 0L
            var outputFormat: MediaFormat? = null
            val bufferInfo = MediaCodec.BufferInfo()
            FileOutputStream(output).use { stream ->
                while (!outputEnded && totalBytes < MAX_DECODED_PCM_BYTES) {
                    // Cancellation is checked on every pass: by a newer generation, a different
                    // owner, or the interrupt sent by releasePlayer.
                    if (requestedGeneration != generation || activeOwnerId != ownerId ||
                        Thread.currentThread().isInterrupted) {
                        throw InterruptedException("Alarm audio decoding was cancelled")
                    }

                    if (!sourceEnded) {
                        // Waiting at most CODEC_TIMEOUT_US (10 ms) per dequeue keeps the loop
                        // returning to the cancellation check.
                        val inputIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_US)
                        if (inputIndex >= 0) {
                            val inputBuffer = codec.getInputBuffer(inputIndex)
                                ?: throw IllegalStateException(
                                    "Alarm decoder input buffer is unavailable"
                                )
                            val sampleSize = extractor.readSampleData(inputBuffer, 0)
                            // A negative size means the extractor has run out. An empty buffer
                            // flagged end-of-stream tells the codec to drain what remains.
                            if (sampleSize < 0) {
                                codec.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    0,
                                    0L,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                )
                                sourceEnded = true
                            } else {
                                codec.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    sampleSize,
                                    extractor.sampleTime,
                                    0
                                )
                                extractor.advance()
                            }
                        }
                    }

                    // Each pass drains at most one output buffer. A format change is recorded
                    // because the real sample rate and encoding may differ from the input format.
                    when (val outputIndex = codec.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT_US)) {
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            outputFormat = codec.outputFormat
                        }
                        MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                        else -> {
                            if (outputIndex >= 0) {
                                if (bufferInfo.size > 0) {
                                    val outputBuffer = codec.getOutputBuffer(outputIndex)
                                        ?: throw IllegalStateException(
                                            "Alarm decoder output buffer is unavailable"
                                        )
                                    // Only what fits under the cap is written. For example, with
                                    // 1,000 bytes of room and a 4,096-byte buffer, 1,000 bytes are
                                    // written and the loop then exits on the cap.
                                    val bytesToWrite = minOf(
                                        bufferInfo.size.toLong(),
                                        MAX_DECODED_PCM_BYTES - totalBytes
                                    ).toInt()
                                    outputBuffer.position(bufferInfo.offset)
                                    outputBuffer.limit(bufferInfo.offset + bytesToWrite)
                                    val data = ByteArray(bytesToWrite)
                                    outputBuffer.get(data)
                                    stream.write(data)
                                    totalBytes += bytesToWrite
                                }
                                // The decoder's end-of-stream flag ends the loop once the final
                                // buffer has been consumed.
                                outputEnded = (bufferInfo.flags and
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                                codec.releaseOutputBuffer(outputIndex, false)
                            }
                        }
                    }
                }
            }

            if (totalBytes <= 0L) {
                throw IllegalArgumentException("Selected audio decoded to an empty stream")
            }

            // If no format change arrived, the codec is still started here, so its current output
            // format is read instead.
            val finalFormat = outputFormat ?: codec.outputFormat
            val sampleRate = finalFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val channels = finalFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val encoding = if (finalFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                finalFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
            } else {
                AudioFormat.ENCODING_PCM_16BIT
            }
            val bytesPerSample = when (encoding) {
                AudioFormat.ENCODING_PCM_8BIT -> 1
                AudioFormat.ENCODING_PCM_16BIT -> 2
                AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
                AudioFormat.ENCODING_PCM_32BIT,
                AudioFormat.ENCODING_PCM_FLOAT -> 4
                else -> throw IllegalArgumentException(
                    "Unsupported decoded PCM encoding: $encoding"
                )
            }
            val bytesPerFrame = bytesPerSample * channels
            // The file is trimmed to whole frames. For 16-bit stereo a frame is 4 bytes, so 10
            // decoded bytes become 8 and the file is truncated by 2.
            val exactBytes = totalBytes - (totalBytes % bytesPerFrame)
            // This happens when fewer bytes than one frame were decoded.
            if (exactBytes <= 0L) {
                throw IllegalArgumentException("Selected audio decoded to an incomplete PCM frame")
            }
            if (exactBytes != totalBytes) {
                RandomAccessFile(output, "rw").use { it.setLength(exactBytes) }
            }

            return DecodedAlarmAudio(output, sampleRate, channels, encoding)
        } catch (error: Exception) {
            // Any failure, including cancellation, removes the partial file before rethrowing.
            output.delete()
            throw error
        } finally {
            // Stop and release errors are swallowed so that the extractor is always released.
            try {
                codec?.stop()
            } catch (_: Exception) {
            }
            try {
                codec?.release()
            } catch (_: Exception) {
            }
            extractor.release()
        }
    }

    private fun requestAlarmAudioFocus() {
        // On API 26 and later, the request is kept only if it was granted, so abandon is skipped
        // when focus was never held. Older versions use the deprecated stream-based call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(alarmAudioAttributes)
                .setOnAudioFocusChangeListener(audioFocusListener, mainHandler)
                .build()
            audioFocusRequest =
                if (audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    request
                } else {
                    null
                }
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(
                audioFocusListener,
                AudioManager.STREAM_ALARM,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE,
            )
        }
    }

    private fun abandonAlarmAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let(audioManager::abandonAudioFocusRequest)
            audioFocusRequest = null
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(audioFocusListener)
        }
    }

    /**
     * A partial wake lock that is not reference-counted is acquired at most once per session, so
     * the single release in releaseWakeLock fully frees it. It is acquired without a timeout.
     */
    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) {
            return
        }

        val powerManager = reactContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val nextWakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "${reactContext.packageName}:alarm-audio",
        )
        nextWakeLock.setReferenceCounted(false)
        nextWakeLock.acquire()
        wakeLock = nextWakeLock
    }

    private fun releaseWakeLock() {
        val currentWakeLock = wakeLock
        if (currentWakeLock?.isHeld == true) {
            currentWakeLock.release()
        }
        wakeLock = null
    }

    /**
     * This is the shared teardown used by prepare, stop, failure and fallback. It clears the owner
     * and audibility but neither rejects pendingPrepare nor raises the generation; its callers do
     * that.
     */
    private fun releasePlayer() {
        decodeThread?.interrupt()
        decodeThread = null
        pcmLoopPlayer?.release()
        pcmLoopPlayer = null
        player?.let(::releaseDetachedPlayer)
        player = null
        soundPool?.let { currentSoundPool ->
            try {
                // Stop and unload run only for IDs that were actually obtained. Any error is
                // ignored so that the fields below are still reset.
                if (soundStreamId != 0) {
                    currentSoundPool.stop(soundStreamId)
                }
                if (soundId != 0) {
                    currentSoundPool.unload(soundId)
                }
                currentSoundPool.release()
            } catch (_: Exception) {
            }
        }
        soundPool = null
        soundId = 0
        soundStreamId = 0
        activeOwnerId = null
        audibleOwnership = false
        releaseWakeLock()
        abandonAlarmAudioFocus()
    }

    private fun releaseDetachedSoundPool(instance: SoundPool) {
        try {
            instance.release()
        } catch (_: Exception) {
        }
    }

    /**
     * Listeners are detached, then the player is stopped, reset and released. Each step is wrapped
     * on its own, so one throwing, for example stop in an invalid state, does not skip the rest.
     */
    private fun releaseDetachedPlayer(instance: MediaPlayer) {
        try {
            instance.setOnPreparedListener(null)
            instance.setOnErrorListener(null)
            instance.setOnCompletionListener(null)
        } catch (_: Exception) {
        }
        try {
            instance.stop()
        } catch (_: IllegalStateException) {
        }
        try {
            instance.reset()
        } catch (_: Exception) {
        }
        try {
            instance.release()
        } catch (_: Exception) {
        }
    }

    private companion object {
        /**
         * The limits are a 128 MiB cap on decoded PCM, a 10 ms codec dequeue wait, and 15 seconds
         * for a prepare to resolve.
         */
        const val MAX_DECODED_PCM_BYTES = 128L * 1024L * 1024L
        const val CODEC_TIMEOUT_US = 10_000L
        const val PREPARE_TIMEOUT_MS = 15_000L
    }

}
