/*
 * Pins WakeCheckRecoveryPolicy's three rules with fixed numbers. The first is which past terminal
 * records get pruned. The second is the order of persistTerminal's two steps when persisting
 * throws. The third is the time window in which restoreReminder answers true.
 */
package com.torbevio.snoozeandlose

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class WakeCheckRecoveryPolicyTest {
  @Test
  fun pruningPersistingAndRestoringFollowTheirRules() {
    val records = listOf(Triple("old", 10L, true), Triple("older", 5L, true), Triple("newest", 20L, true), Triple("open", 1L, false), Triple("future", 99L, true))
    // Terminal records at or before 50 are old 10, older 5 and newest 20. The record open is not
    // terminal and future 99 is after now. Keeping 2 leaves only the oldest, older, to prune.
    assertEquals(listOf("older"), WakeCheckRecoveryPolicy.expiredTerminalIdsToPrune(records, now = 50, retained = 2))
    // With the default retained count, none of these three is pruned.
    assertEquals(emptyList<String>(), WakeCheckRecoveryPolicy.expiredTerminalIdsToPrune(records, now = 50))

    val steps = mutableListOf<String>()
    assertThrows(IllegalStateException::class.java) {
      // With the flag true, cancel runs after the failed persist, and the error still reaches the
      // caller. With the flag false, cancel is skipped.
      WakeCheckRecoveryPolicy.persistTerminal(true, { steps += "persist"; error("disk full") }) { steps += "cancel" }
    }
    assertEquals(listOf("persist", "cancel"), steps)
    steps.clear()
    assertThrows(IllegalStateException::class.java) {
      WakeCheckRecoveryPolicy.persistTerminal(false, { steps += "persist"; error("disk full") }) { steps += "cancel" }
    }
    assertEquals(listOf("persist"), steps)

    // True only with all three flags set and checkAt <= now < backupAt: now 100 is inside, 200 and
    // 99 are outside.
    assertTrue(WakeCheckRecoveryPolicy.restoreReminder(true, true, true, now = 100, checkAt = 100, backupAt = 200))
    assertFalse(WakeCheckRecoveryPolicy.restoreReminder(true, true, true, now = 200, checkAt = 100, backupAt = 200))
    assertFalse(WakeCheckRecoveryPolicy.restoreReminder(true, true, true, now = 99, checkAt = 100, backupAt = 200))
    assertFalse(WakeCheckRecoveryPolicy.restoreReminder(false, true, true, now = 150, checkAt = 100, backupAt = 200))
    assertFalse(WakeCheckRecoveryPolicy.restoreReminder(true, false, true, now = 150, checkAt = 100, backupAt = 200))
    assertFalse(WakeCheckRecoveryPolicy.restoreReminder(true, true, false, now = 150, checkAt = 100, backupAt = 200))
  }
}
