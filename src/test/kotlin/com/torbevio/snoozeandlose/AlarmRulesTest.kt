package com.torbevio.snoozeandlose

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AlarmRulesTest {
  @Test
  fun outputIsLiveOnlyWithEveryFlagAndARecentWrite() {
    assertTrue(AlarmOutputLiveness.live(true, true, true, true, 10_000, 14_999))
    assertFalse(AlarmOutputLiveness.live(true, true, true, true, 10_000, 15_000))
    assertFalse(AlarmOutputLiveness.live(true, true, true, true, 10_001, 10_000))
    assertFalse(AlarmOutputLiveness.live(false, true, true, true, 10_000, 10_000))
    assertFalse(AlarmOutputLiveness.live(true, false, true, true, 10_000, 10_000))
    assertFalse(AlarmOutputLiveness.live(true, true, false, true, 10_000, 10_000))
    assertFalse(AlarmOutputLiveness.live(true, true, true, false, 10_000, 10_000))
  }

  @Test
  fun routeClaimsExpireAfterTheWindowAndKeepAtMost64() {
    assertTrue(AlarmRouteClaims.claim("rule-window"))
    assertFalse(AlarmRouteClaims.claim("rule-window"))
    @Suppress("UNCHECKED_CAST")
    val claims = AlarmRouteClaims::class.java.getDeclaredField("routedOccurrences").apply { isAccessible = true }.get(null) as MutableMap<String, Long>
    claims["rule-window"] = System.currentTimeMillis() - 15_000
    assertTrue(AlarmRouteClaims.claim("rule-window"))
    AlarmRouteClaims.release("rule-window")
    assertTrue(AlarmRouteClaims.claim("rule-window"))

    repeat(65) { AlarmRouteClaims.claim("rule-bound-$it") }
    assertTrue(AlarmRouteClaims.claim("rule-window"))
    assertFalse(AlarmRouteClaims.claim("rule-bound-64"))
  }
}
