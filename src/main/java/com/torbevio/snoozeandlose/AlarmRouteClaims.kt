/*
 * Maps each occurrence id to its last claim time so that an id is granted at most once per 15
 * second window. Stale entries are pruned on each claim, and the map holds at most 64 ids.
 */
package com.torbevio.snoozeandlose

import java.util.LinkedHashMap

/** Deduplicates the identical native-tap intents JS receives from cold start and onNewIntent. */
internal object AlarmRouteClaims {
  private const val CLAIM_TTL_MS = 15_000L
  private val routedOccurrences = LinkedHashMap<String, Long>()

  @Synchronized
  fun claim(occurrenceId: String): Boolean {
    val now = System.currentTimeMillis()
    val existingClaim = routedOccurrences[occurrenceId]
    // Example: claims at 0 and 5000 ms return true then false, and a claim at 15000 ms returns
    // true again because the test is strict.
    if (existingClaim != null && now - existingClaim < CLAIM_TTL_MS) {
      return false
    }

    routedOccurrences[occurrenceId] = now
    routedOccurrences.entries.removeAll { now - it.value >= CLAIM_TTL_MS }
    if (routedOccurrences.size > 64) {
      routedOccurrences.remove(routedOccurrences.keys.first())
    }
    return true
  }

  @Synchronized
  fun release(occurrenceId: String) {
    routedOccurrences.remove(occurrenceId)
  }
}
