/*
 * Decides when and how donation texts go to a charity shortcode. Status strings control whether a
 * commitment may dispatch or be recovered. Campaign lookups pick a route and an amount tier that
 * fit the SIM's country and operator. Each message's status moves through claimed, sent, failed
 * and unknown, and every send is preceded by its claim.
 */
package com.torbevio.snoozeandlose

object CharitySmsPolicy {
    data class Plan(
        val shortcode: String,
        val message: String,
        val count: Int,
        val amountMinor: Int,
        val currency: String,
    )

    /**
     * Any of these statuses allows recovery even when the installation ids differ.
     */
    val terminal = setOf("claimed", "sent", "failed", "unknown")

    /**
     * Only an armed commitment with a positive deadline that has passed qualifies; a deadline of 0
     * never fires.
     */
    fun mayDispatch(status: String, deadline: Long, now: Long): Boolean =
        status == "armed" && deadline > 0 && now >= deadline

    fun shouldRecoverFollowUp(wakeStatus: String): Boolean =
        wakeStatus in setOf("pending", "ringing", "missed")

    /**
     * A null or blank saved id never matches, so two blank ids do not count as the same
     * installation.
     */
    fun matchesInstallation(saved: String?, current: String): Boolean =
        !saved.isNullOrBlank() && current.isNotBlank() && saved == current

    fun mayRecoverCommitment(status: String, saved: String?, current: String): Boolean =
        status in terminal || matchesInstallation(saved, current)

    fun dispatchOnce(status: String, deadline: Long, now: Long, claim: () -> Unit, send: () -> Unit): Boolean {
        // claim always runs before send, so the claim is recorded before the text goes out.
        if (!mayDispatch(status, deadline, now)) return false
        claim(); send(); return true
    }

    fun campaign(id: String) = CharitySmsCampaigns.all[id]

    fun supportsCountry(simCountry: String): Boolean =
        CharitySmsCampaigns.all.values.any { it.country.equals(simCountry, true) }

    // Prefers a route listing the SIM operator, then falls back to a route open to every operator.
    fun route(campaignId: String, simCountry: String, simOperator: String) =
        campaign(campaignId)?.takeIf { it.country.equals(simCountry, true) }
            ?.run { routes.firstOrNull { simOperator in it.operators } ?: routes.firstOrNull { it.operators.isEmpty() } }

    /**
     * Returns null if the campaign, route or an exact-amount tier is missing; e.g. amountMinor 500
     * needs a tier of exactly 500.
     */
    fun plan(campaignId: String, simCountry: String, simOperator: String, amountMinor: Int): Plan? {
        val campaign = campaign(campaignId) ?: return null
        val route = route(campaignId, simCountry, simOperator) ?: return null
        val tier = route.tiers.firstOrNull { it.amountMinor == amountMinor } ?: return null
        return Plan(route.shortcode, tier.message, tier.count, tier.amountMinor, campaign.currency)
    }

    // The setup donation is the cheapest single-message tier.
    fun setupPlan(campaignId: String, simCountry: String, simOperator: String): Plan? {
        val campaign = campaign(campaignId) ?: return null
        val route = route(campaignId, simCountry, simOperator) ?: return null
        // Of the single-message tiers, the lowest amount wins; e.g. with 500 and 1000 available,
        // 500 is chosen.
        val tier = route.tiers.filter { it.count == 1 }.minByOrNull { it.amountMinor } ?: return null
        return Plan(route.shortcode, tier.message, 1, tier.amountMinor, campaign.currency)
    }

    fun storedPlan(
        campaignId: String, simCountry: String, simOperator: String, amountMinor: Int?,
        currency: String?, isSetupDonation: Boolean,
    ): Plan? {
        // A missing amount defaults to 500 and a missing currency to "EGP"; a plan in another
        // currency yields null.
        val plan = if (isSetupDonation) setupPlan(campaignId, simCountry, simOperator)
        else plan(campaignId, simCountry, simOperator, amountMinor ?: 500)
        return plan?.takeIf { (currency ?: "EGP") == it.currency }
    }

    /**
     * Searches tiers across every route regardless of country or operator and takes the first with
     * that amount; throws if there is none.
     */
    fun messageCount(campaignId: String, amountMinor: Int): Int =
        campaign(campaignId)?.routes?.flatMap { it.tiers }?.firstOrNull { it.amountMinor == amountMinor }?.count
            ?: throw IllegalArgumentException("Choose an amount this SMS charity accepts")

    // Returns the 1-based index of the next message to send, or -1 when nothing more may be sent.
    fun nextMessage(statuses: List<String>, count: Int, stopped: Boolean, sameInstallation: Boolean): Int =
        if (stopped || !sameInstallation || count !in setOf(1, 4, 10) || statuses.size >= count) -1
        else if (statuses.all { it == "sent" }) statuses.size + 1 else -1

    /**
     * Only claimed or unknown messages take the send result, so a second callback cannot change a
     * sent or failed message.
     */
    fun callbackStatus(previous: String, resultOk: Boolean): String =
        if (previous in setOf("claimed", "unknown")) {
            if (resultOk) "sent" else "failed"
        } else previous

    /**
     * A stopped message that is still claimed becomes unknown; other statuses stay unchanged.
     */
    fun stoppedMessageStatus(previous: String): String =
        if (previous == "claimed") "unknown" else previous

    // Keeps at least three seconds between dispatches.
    fun pacingDelay(lastDispatchAt: Long, now: Long): Long =
        maxOf(0, lastDispatchAt + 3_000 - now)

    /**
     * Same claim-then-send order as dispatchOnce, without the status or deadline check.
     */
    fun claimMessage(claim: () -> Unit, send: () -> Unit) { claim(); send() }

    /**
     * E.g. result 2 with cause 5 gives "sms_result_2_cause_5"; a cause of 0 or less omits the
     * cause.
     */
    fun failureCode(result: Int, cause: Int): String =
        if (cause > 0) "sms_result_${result}_cause_$cause" else "sms_result_$result"

    data class TextAttempt(
        val status: String,
        val occurredAt: Long,
        val errorCode: String? = null,
        val subscriptionId: Int = -1,
    )

    /**
     * Ignores claimed and unknown attempts and returns the latest sent or failed one by time, or
     * null.
     */
    fun lastTextOutcome(attempts: List<TextAttempt>): TextAttempt? =
        attempts.filter { it.status == "sent" || it.status == "failed" }.maxByOrNull { it.occurredAt }

    fun mayActivatePrepared(notificationObserved: Boolean): Boolean = notificationObserved

    /**
     * A setup donation may always send; any other donation needs setup confirmed.
     */
    fun maySendWithSetup(isSetupDonation: Boolean, setupConfirmed: Boolean): Boolean =
        isSetupDonation || setupConfirmed
}
