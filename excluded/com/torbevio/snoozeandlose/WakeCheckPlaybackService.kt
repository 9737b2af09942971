/*
 * Keeps a looping alarm sound playing for every wake check that is ringing and not yet expired,
 * and runs as a foreground service while any such check exists. A main-thread tick fires every
 * second; it marks active checks whose expiresAt has passed as missed, then calls
 * synchronizePlayback. That method reads the checks under the WakeChecks lock and releases players
 * for checks that no longer qualify. With none left, it stops the service; otherwise it holds a
 * wake lock, transient audio focus and one MediaPlayer per check id. onDestroy stops the tick and
 * releases all of these.
 */
package com.torbevio.snoozeandlose

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import org.json.JSONObject

class WakeCheckPlaybackService : Service() {
    /**
     * Set in onCreate and cleared in onDestroy; it is volatile, so other threads see the current
     * value.
     */
    companion object { @Volatile var instance: WakeCheckPlaybackService? = null }
    /**
     * Keyed by check id; an entry means that check's sound and notification have already been
     * started, so later syncs skip it.
     */
    private val players = mutableMapOf<String, MediaPlayer>()
    private var focus: AudioFocusRequest? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val expiryTick = object : Runnable {
        override fun run() {
            WakeChecks.all(this@WakeCheckPlaybackService)
                .filter(WakeChecks::active)
                .filter { WakeChecks.now(this@WakeCheckPlaybackService, it) >= it.getLong("expiresAt") }
                .forEach {
                    // A failure while finishing one record is swallowed, so the remaining records
                    // are still processed and the tick is still rescheduled.
                    try {
                        WakeChecks.finish(this@WakeCheckPlaybackService, it.getString("id"), "missed")
                    } catch (_: Exception) {
                    }
                }
            synchronizePlayback()
            // Reposts itself every 1000 ms until onDestroy removes the callback.
            mainHandler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        mainHandler.post(expiryTick)
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        synchronizePlayback()
        return START_STICKY
    }

    // Starting and stopping observe one snapshot of the ringing checks, taken under
    // the WakeChecks lock, so the foreground state always matches the active players.
    fun synchronizePlayback() {
        // Calls from other threads are re-posted here, so the players map and the service state
        // are only changed on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { mainHandler.post(::synchronizePlayback); return }
        synchronized(WakeChecks) {
            val active = WakeChecks.all(this)
                .filter { it.optString("status") == "ringing" && it.getLong("expiresAt") > WakeChecks.now(this, it) }
            val activeIds = active.map { it.getString("id") }.toSet()
            // Copies the keys first so that entries can be removed while iterating.
            players.keys.toList().filter { it !in activeIds }.forEach { players.remove(it)?.release() }
            if (active.isEmpty()) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return
            }

            val first = active.first()
            // The foreground notification uses the first active check. With checks A and B
            // ringing, it is posted under A's notification id.
            startForeground(WakeChecks.notificationId(first.getString("id")), WakeChecks.notification(this, first, true))
            // Acquired once with a 720000 ms (12 × 60000) timeout; it is not renewed while the
            // field is non-null.
            if (wakeLock == null) {
                wakeLock = getSystemService(PowerManager::class.java)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:wake-check")
                    .also { it.acquire(12 * 60_000L) }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focus == null) {
                focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(VariedSounds.attributes())
                    .setOnAudioFocusChangeListener { }
                    .build()
                getSystemService(AudioManager::class.java).requestAudioFocus(requireNotNull(focus))
            }
            active.forEach { check ->
                val id = check.getString("id")
                if (id !in players) {
                    getSystemService(NotificationManager::class.java)
                        .notify(WakeChecks.notificationId(id), WakeChecks.notification(this, check, true))
                    try {
                        // Falls back to the built-in alarm sound if the check's own URI fails. If
                        // that also fails, no player is stored and the check is technically
                        // cancelled.
                        players[id] = try { createPlayer(Uri.parse(check.getString("soundUri"))) } catch (_: Exception) {
                            createPlayer(VariedSounds.builtinUri(this, "alarm"))
                        }
                    } catch (_: Exception) {
                        WakeChecks.technicalCancel(this, id, "scheduling_failed")
                    }
                }
            }
        }
    }

    /**
     * Prepares the player synchronously and releases it before rethrowing on any error, so failed
     * attempts leave no open player.
     */
    private fun createPlayer(uri: Uri): MediaPlayer = MediaPlayer().apply {
        try {
            setAudioAttributes(VariedSounds.attributes())
            setDataSource(this@WakeCheckPlaybackService, uri)
            isLooping = true
            prepare()
            start()
        } catch (error: Exception) { release(); throw error }
    }
    override fun onDestroy() {
        instance = null
        mainHandler.removeCallbacks(expiryTick)
        players.values.forEach(MediaPlayer::release); players.clear()
        // Checks isHeld because a timed wake lock may already have expired.
        wakeLock?.takeIf { it.isHeld }?.release()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            focus?.let { getSystemService(AudioManager::class.java).abandonAudioFocusRequest(it) }
        super.onDestroy()
    }
    override fun onBind(intent: Intent?): IBinder? = null
}
