package com.torbevio.snoozeandlose

// Pure decisions for alarm delivery and recovery.
object WakeCheckRecoveryPolicy {
    // Bound expired terminal records: the newest `retained` are kept, the ids of the rest
    // are returned. Non-terminal records are never pruned.
    fun expiredTerminalIdsToPrune(
        records: List<Triple<String, Long, Boolean>>,
        now: Long,
        retained: Int = 512,
    ): List<String> = records
        .filter { it.third && it.second <= now }
        .sortedWith(compareByDescending<Triple<String, Long, Boolean>> { it.second }.thenBy { it.first })
        .drop(retained)
        .map { it.first }

    // When the record has expired, cancellation runs even if persisting fails.
    fun persistTerminal(
        expired: Boolean,
        persist: () -> Unit,
        cancel: () -> Unit,
    ) {
        // Unexpired records run cancel only after persist succeeds; expired records always cancel
        // and any persist error is still thrown afterwards.
        if (expired) try { persist() } finally { cancel() } else { persist(); cancel() }
    }

    // A reminder is restored only while notifications are being restored, it was delivered,
    // it is still pending, and now lies between checkAt (inclusive) and backupAt (exclusive).
    fun restoreReminder(
        restoringNotifications: Boolean,
        delivered: Boolean,
        pending: Boolean,
        now: Long,
        checkAt: Long,
        backupAt: Long,
    ): Boolean = restoringNotifications && delivered && pending && now >= checkAt && now < backupAt
}
