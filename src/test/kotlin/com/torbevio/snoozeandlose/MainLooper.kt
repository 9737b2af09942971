package com.torbevio.snoozeandlose

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper as the phone would until [done] holds; work on other threads goes on meanwhile. */
fun idleMainLooperUntil(done: () -> Boolean) {
  val until = System.currentTimeMillis() + 10_000
  while (true) {
    shadowOf(Looper.getMainLooper()).idle()
    if (done()) return
    check(System.currentTimeMillis() < until) { "timed out" }
    Thread.sleep(10)
  }
}
