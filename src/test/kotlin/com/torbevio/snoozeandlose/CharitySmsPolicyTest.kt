package com.torbevio.snoozeandlose

import com.torbevio.snoozeandlose.CharitySmsPolicy.TextAttempt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CharitySmsPolicyTest {
  @Test
  fun routesFollowCountryThenOperator() {
    assertEquals("98851", CharitySmsPolicy.route("jo-khcf", "JO", "41677")?.shortcode)
    assertNull(CharitySmsPolicy.route("jo-khcf", "jo", "41699"))
    assertEquals("57357", CharitySmsPolicy.route("eg-57357", "eg", "anything")?.shortcode)
    assertNull(CharitySmsPolicy.route("eg-57357", "gb", "23415"))
    assertNull(CharitySmsPolicy.route("no-such-campaign", "eg", ""))
  }

  @Test
  fun plansTakeAnExactTierAndTheSetupTakesTheCheapestSingleText() {
    assertEquals(CharitySmsPolicy.Plan("57357", "تبرع", 4, 2000, "EGP"), CharitySmsPolicy.plan("eg-57357", "eg", "", 2000))
    assertNull(CharitySmsPolicy.plan("eg-57357", "eg", "", 700))
    assertEquals(500, CharitySmsPolicy.setupPlan("eg-57357", "eg", "")?.amountMinor)
    assertEquals(500, CharitySmsPolicy.storedPlan("eg-57357", "eg", "", null, null, false)?.amountMinor)
    assertEquals(300, CharitySmsPolicy.storedPlan("gb-cancer-research-uk", "gb", "", 300, "GBP", false)?.amountMinor)
    assertNull(CharitySmsPolicy.storedPlan("gb-cancer-research-uk", "gb", "", 300, null, false))
    assertEquals(10, CharitySmsPolicy.messageCount("eg-resala", 5000))
    assertThrows(IllegalArgumentException::class.java) { CharitySmsPolicy.messageCount("eg-resala", 700) }
  }

  @Test
  fun batchesSendInOrderAndOnlyAfterEverySent() {
    assertEquals(1, CharitySmsPolicy.nextMessage(emptyList(), 1, false, true))
    assertEquals(3, CharitySmsPolicy.nextMessage(listOf("sent", "sent"), 4, false, true))
    assertEquals(-1, CharitySmsPolicy.nextMessage(listOf("sent", "failed"), 4, false, true))
    assertEquals(-1, CharitySmsPolicy.nextMessage(listOf("sent"), 1, false, true))
    assertEquals(-1, CharitySmsPolicy.nextMessage(emptyList(), 3, false, true))
    assertEquals(-1, CharitySmsPolicy.nextMessage(emptyList(), 4, true, true))
    assertEquals(-1, CharitySmsPolicy.nextMessage(emptyList(), 4, false, false))
  }

  @Test
  fun messageStatusesSettleOnceAndStoppedClaimsBecomeUnknown() {
    assertEquals("sent", CharitySmsPolicy.callbackStatus("claimed", true))
    assertEquals("failed", CharitySmsPolicy.callbackStatus("unknown", false))
    assertEquals("sent", CharitySmsPolicy.callbackStatus("sent", false))
    assertEquals("unknown", CharitySmsPolicy.stoppedMessageStatus("claimed"))
    assertEquals("failed", CharitySmsPolicy.stoppedMessageStatus("failed"))
    assertEquals("sms_result_2_cause_5", CharitySmsPolicy.failureCode(2, 5))
    assertEquals("sms_result_2", CharitySmsPolicy.failureCode(2, 0))
  }

  @Test
  fun textsArePacedThreeSecondsApart() {
    assertEquals(3_000L, CharitySmsPolicy.pacingDelay(10_000, 10_000))
    assertEquals(1L, CharitySmsPolicy.pacingDelay(10_000, 12_999))
    assertEquals(0L, CharitySmsPolicy.pacingDelay(10_000, 13_000))
  }

  @Test
  fun lastTextOutcomeIsTheLatestSentOrFailed() {
    val attempts = listOf(TextAttempt("sent", 10), TextAttempt("failed", 30, "sms_result_2"), TextAttempt("unknown", 50), TextAttempt("claimed", 60))
    assertEquals(TextAttempt("failed", 30, "sms_result_2"), CharitySmsPolicy.lastTextOutcome(attempts))
    assertNull(CharitySmsPolicy.lastTextOutcome(listOf(TextAttempt("unknown", 50))))
  }

  @Test
  fun dispatchNeedsADueArmedRecordAndClaimsBeforeSending() {
    val steps = mutableListOf<String>()
    assertTrue(CharitySmsPolicy.dispatchOnce("armed", 100, 100, { steps += "claim" }) { steps += "send" })
    assertEquals(listOf("claim", "send"), steps)
    assertFalse(CharitySmsPolicy.dispatchOnce("armed", 100, 99, {}) {})
    assertFalse(CharitySmsPolicy.dispatchOnce("armed", 0, 99, {}) {})
    assertFalse(CharitySmsPolicy.dispatchOnce("claimed", 100, 200, {}) {})
    assertFalse(CharitySmsPolicy.matchesInstallation("", ""))
    assertTrue(CharitySmsPolicy.mayRecoverCommitment("sent", "other", "mine"))
    assertFalse(CharitySmsPolicy.mayRecoverCommitment("armed", "other", "mine"))
  }
}
