/*
 * Checks how MainActivity rewrites the Intent it is started with when a notification is tapped.
 * Robolectric creates the activity, and the test reads back its intent. An alarm tap should become
 * a VIEW intent with a deep link and should wake and show over the lock screen. A repeated
 * occurrence, or a tap without alarm ids, should leave the intent as MAIN with no data.
 */
package com.torbevio.snoozeandlose

import android.content.Intent
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Builds a tap the way a notification delivers it: the extra notification holds a Bundle whose
   * data Bundle gets each pair as a string, so tap("alarmId" to "a1") gives
   * notification.data.alarmId = a1.
   */
  private fun tap(vararg data: Pair<String, String>) = Intent(Intent.ACTION_MAIN).putExtra(
    "notification",
    Bundle().apply { putBundle("data", Bundle().apply { data.forEach { putString(it.first, it.second) } }) },
  )

  private fun launch(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).create().get().intent

  @Test
  fun alarmTapBecomesSortedDeepLinkOncePerOccurrence() {
    val activity = Robolectric.buildActivity(MainActivity::class.java, tap("occurrenceId" to "start-o1", "alarmId" to "a1", "localAlarmId" to "l1")).create().get()
    assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
    val opened = activity.intent
    // The query keys come out sorted by name (alarmId, localAlarmId, occurrenceId), not in the
    // order they were passed to tap.
    assertEquals("snoozeandlose:///alarm?alarmId=a1&localAlarmId=l1&occurrenceId=start-o1", opened.data.toString())
    assertEquals(Intent.ACTION_VIEW, opened.action)

    // A second tap for start-o1 in the same test must give no deep link.
    assertNull(launch(tap("occurrenceId" to "start-o1", "alarmId" to "a1")).data)

    // An occurrence with no alarm id keeps the MAIN action and gets no data.
    val plain = launch(tap("occurrenceId" to "start-o2"))
    assertNull(plain.data)
    assertEquals(Intent.ACTION_MAIN, plain.action)
  }
}
