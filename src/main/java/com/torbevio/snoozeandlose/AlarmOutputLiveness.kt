/*
 * True only when all four flags hold and lastWriteAt is at most now and less than 5000 older.
 */
package com.torbevio.snoozeandlose

object AlarmOutputLiveness {
    fun live(
        running: Boolean,
        workerAlive: Boolean,
        primed: Boolean,
        playing: Boolean,
        lastWriteAt: Long,
        now: Long
    ): Boolean = running && workerAlive && primed && playing && now >= lastWriteAt && now - lastWriteAt < 5000
}
