/*
 * Stores and drives charity donation texts tied to alarms, from arming through sending to the
 * final result. Each record is a JSON object in SharedPreferences, keyed by occurrence id. Each
 * record is also bound to an installation id kept in no-backup storage, so a restored copy of the
 * data cannot send texts from another install. arm or recoverFollowUp saves and schedules a
 * record, update and finishPrimary move or end its deadline, and dispatch or dispatchFollowUp
 * claims it and enqueues a unique CharitySmsBatchWorker job. runBatch then loops advanceBatch,
 * sending one message per step, and result applies the sent callbacks. reconcile resumes claimed
 * or due records, and almost every public entry point locks the object's monitor, so reads, writes
 * and alarm changes run one at a time.
 */
package com.torbevio.snoozeandlose

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.util.AtomicFile
import android.util.Log
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object CharitySms {
  /**
   * A separate lock lets isCurrentInstallation and bindFollowUpSnapshot read or create the id
   * without the object monitor, while still stopping two threads from each writing a different
   * UUID.
   */
  private val installationLock = Any()
  /**
   * Returns the id stored in noBackupFilesDir, creating a random UUID when the file is missing or
   * blank; read errors other than a missing file propagate to the caller.
   */
  private fun installationId(context: Context): String = synchronized(installationLock) {
    val file = AtomicFile(File(context.noBackupFilesDir, "charity-sms-installation-v1"))
    val existing = try { file.openRead().bufferedReader().use { it.readText() }.takeIf(String::isNotBlank) } catch (_: FileNotFoundException) { null }
    // If the write fails, failWrite discards the partial file and the error is rethrown, so an id
    // is only returned once it has been persisted.
    existing ?: UUID.randomUUID().toString().also { created -> val stream = file.startWrite(); try { stream.write(created.toByteArray()); file.finishWrite(stream) } catch (error: Exception) { file.failWrite(stream); throw error } }
  }
  private fun prefs(context: Context) = context.getSharedPreferences("charity-sms-v1", Context.MODE_PRIVATE)
  fun isCurrentInstallation(context: Context, saved: String?) = CharitySmsPolicy.matchesInstallation(saved, installationId(context))
  /**
   * The copy made through toString leaves the caller's snapshot untouched; only the copy is
   * stamped with this installation's id.
   */
  fun bindFollowUpSnapshot(context: Context, snapshot: JSONObject) = JSONObject(snapshot.toString()).put("installationId", installationId(context))
  /**
   * The setup enrollment lives in its own file, so all() never lists it and it is reached only
   * through get by id.
   */
  private fun recordPrefs(context: Context, id: String) = if (id == SETUP_DONATION_ID) context.getSharedPreferences("charity-sms-enrollment-v1", Context.MODE_PRIVATE) else prefs(context)
  private fun setupPrefs(context: Context) = context.getSharedPreferences("charity-sms-setup-v1", Context.MODE_PRIVATE)
  /**
   * A flag counts only when the stored installation id matches the current one, so flags carried
   * over from another install read as false.
   */
  private fun setupFlag(context: Context, key: String): Boolean {
    val preferences = setupPrefs(context)
    return CharitySmsPolicy.matchesInstallation(preferences.getString("installationId", null), installationId(context)) && preferences.getBoolean(key, false)
  }
  private fun setupConfirmed(context: Context) = setupFlag(context, "confirmed")
  /**
   * When the stored installation differs, both flags are cleared before the new one is set, so a
   * stale flag cannot survive alongside it; commit is synchronous, and if it fails the old three
   * values are written back and an exception is thrown.
   */
  private fun saveSetupFlag(context: Context, key: String) {
    val preferences = setupPrefs(context)
    val previousId = preferences.getString("installationId", null)
    val previousOpened = preferences.getBoolean("settingsOpened", false)
    val previousConfirmed = preferences.getBoolean("confirmed", false)
    val id = installationId(context)
    val edit = preferences.edit()
    if (!CharitySmsPolicy.matchesInstallation(previousId, id)) {
      edit.putBoolean("settingsOpened", false).putBoolean("confirmed", false)
    }
    if (!edit.putString("installationId", id).putBoolean(key, true).commit()) {
      setupPrefs(context).edit().putString("installationId", previousId).putBoolean("settingsOpened", previousOpened).putBoolean("confirmed", previousConfirmed).commit()
      throw IllegalStateException("Cannot persist premium SMS setup")
    }
  }

  /**
   * The setup enrollment is returned only when its installationId matches, so one from another
   * install counts as absent and sendSetupDonation creates a fresh one; other records are returned
   * as stored, and currentCommitment judges them later.
   */
  @Synchronized fun get(context: Context, id: String): JSONObject? = recordPrefs(context, id).getString(id, null)?.let(::JSONObject)?.takeIf { id != SETUP_DONATION_ID || CharitySmsPolicy.matchesInstallation(it.optString("installationId"), installationId(context)) }
  /**
   * Values that are not strings or not valid JSON are skipped rather than failing the whole list.
   */
  @Synchronized fun all(context: Context) = prefs(context).all.values.mapNotNull { runCatching { JSONObject(it as String) }.getOrNull() }
  /**
   * Saving commits synchronously; on failure the previous string is put back (a null previous
   * value removes the key) and an exception is raised, so callers never continue on unsaved state.
   */
  private fun save(context: Context, record: JSONObject) {
    val id = record.getString("occurrenceId")
    val preferences = recordPrefs(context, id)
    if (id == SETUP_DONATION_ID) record.put("installationId", installationId(context))
    val previous = preferences.getString(id, null)
    if (!preferences.edit().putString(id, record.toString()).commit()) {
      recordPrefs(context, id).edit().putString(id, previous).commit()
      throw IllegalStateException("Cannot persist SMS donation state")
    }
  }

  /**
   * Returns true when the policy lets this record proceed on this installation; otherwise it
   * cancels the record in place with installation_changed, saves it, removes its alarm and returns
   * false, so callers must stop there.
   */
  private fun currentCommitment(context: Context, record: JSONObject): Boolean {
    if (CharitySmsPolicy.mayRecoverCommitment(record.optString("status"), record.optString("installationId"), installationId(context))) return true
    record.put("status", "cancelled").put("errorCode", "installation_changed")
    save(context, record)
    cancelTimer(context, record.getString("occurrenceId"))
    return false
  }
  private fun has(context: Context, permission: String) = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
  /**
   * Returns an empty list without phone permission, and orEmpty covers a null list when no SIM is
   * active.
   */
  fun subscriptions(context: Context): List<SubscriptionInfo> = if (!has(context, Manifest.permission.READ_PHONE_STATE)) emptyList() else context.getSystemService(SubscriptionManager::class.java).activeSubscriptionInfoList.orEmpty()
  /**
   * From API 29 the MCC and MNC strings are joined as given; earlier, the integers are padded to
   * three and two digits, e.g. mcc 602 and mnc 1 give "60201", and a non-positive mcc yields "" to
   * mean unknown.
   */
  private fun operatorOf(info: SubscriptionInfo) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.mccString.orEmpty() + (info.mncString ?: "") else if (info.mcc <= 0) "" else String.format(Locale.US, "%03d%02d", info.mcc, info.mnc)

  /**
   * Builds the state the UI needs to offer SMS stakes: feature availability, stake tiers,
   * campaigns, both permissions, the two setup flags checked against this installation, the
   * default SMS subscription and each active SIM labelled by 1-based slot with its country and
   * operator.
   */
  fun capabilities(context: Context): JSONObject {
    val result = JSONObject()
      .put("available", context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING))
      .put("smsBatchVersion", 2)
      .put("smsStakeTiers", JSONArray(listOf(5, 20, 50)))
      .put("smsCampaigns", JSONArray(CharitySmsCampaigns.all.keys.toList()))
      .put("smsCampaignPrints", JSONObject().apply { CharitySmsCampaigns.all.values.forEach { put(it.id, it.print) } })
      .put("smsPermission", has(context, Manifest.permission.SEND_SMS))
      .put("phonePermission", has(context, Manifest.permission.READ_PHONE_STATE))
      .put("premiumSmsSettingsOpened", setupFlag(context, "settingsOpened"))
      .put("premiumSmsSetupConfirmed", setupConfirmed(context))
      .put("defaultSubscriptionId", SubscriptionManager.getDefaultSmsSubscriptionId())
      .put("subscriptions", JSONArray(subscriptions(context).map { JSONObject().put("id", it.subscriptionId).put("label", "SIM ${it.simSlotIndex + 1}: ${it.displayName}").put("country", it.countryIso.lowercase()).put("operator", operatorOf(it)) }))
    // lastDonationText is added only when it is non-null; any failure computing it is logged and
    // the key is left out.
    return result.also { output -> lastDonationText(context)?.let { output.put("lastDonationText", it) } }
  }

  /**
   * Gathers attempts from this installation's records, one per message for batch records and one
   * per record otherwise, plus the setup enrollment, and lets the policy choose which outcome to
   * report.
   */
  private fun lastDonationText(context: Context): JSONObject? = runCatching {
    val id = installationId(context)
    val attempts = buildList {
      all(context).filter { CharitySmsPolicy.matchesInstallation(it.optString("installationId"), id) }.forEach { record ->
        if (record.has("messages")) messages(record).forEach { addLastDonationAttempt(this, it, record) } else addLastDonationAttempt(this, record, record)
      }
      get(context, SETUP_DONATION_ID)?.let { addLastDonationAttempt(this, it, it) }
    }
    CharitySmsPolicy.lastTextOutcome(attempts)?.let { attempt ->
      JSONObject().put("status", attempt.status).put("occurredAt", attempt.occurredAt).apply {
        if (attempt.errorCode != null) put("errorCode", attempt.errorCode)
        // -1 is the fallback addLastDonationAttempt uses when the parent record has no
        // subscriptionId, so the key is omitted then.
        if (attempt.subscriptionId >= 0) put("subscriptionId", attempt.subscriptionId)
      }
    }
  }.onFailure { error -> Log.e("CharitySms", "Last donation text unavailable", error) }.getOrNull()
  /**
   * subscriptionId always comes from the parent because message items carry none; a missing
   * occurredAt becomes 0 and a blank errorCode becomes null.
   */
  private fun addLastDonationAttempt(attempts: MutableList<CharitySmsPolicy.TextAttempt>, record: JSONObject, parent: JSONObject) {
    attempts.add(CharitySmsPolicy.TextAttempt(record.optString("status"), record.optLong("occurredAt"), record.optString("errorCode").takeIf(String::isNotBlank), parent.optInt("subscriptionId", -1)))
  }

  /**
   * Checks, in order, SMS permission, phone permission and that the SIM is active, throwing a
   * user-facing IllegalStateException at the first failure. Without a campaign it only requires a
   * supported country (used when confirming setup); with one, the policy must find a route for the
   * SIM's country and operator.
   */
  private fun ready(context: Context, subscription: Int, campaignId: String? = null) {
    if (!has(context, Manifest.permission.SEND_SMS)) throw IllegalStateException("Allow SMS permission to use SMS stakes")
    if (!has(context, Manifest.permission.READ_PHONE_STATE)) throw IllegalStateException("Allow phone permission to select your SIM")
    val info = subscriptions(context).firstOrNull { it.subscriptionId == subscription } ?: throw IllegalStateException("The selected SIM is unavailable")
    if (campaignId == null) {
      if (!CharitySmsPolicy.supportsCountry(info.countryIso)) {
        throw IllegalStateException("No donation codes for this SIM's country yet")
      }
    } else {
      CharitySmsPolicy.route(campaignId, info.countryIso, operatorOf(info)) ?: throw IllegalStateException("The selected SIM cannot send this charity's donation text")
    }
  }

  /**
   * The SIM is looked up again at send time, so one removed since arming fails here; amountMinor
   * and currency pass as null when the record lacks them, as the setup enrollment lacks
   * amountMinor.
   */
  private fun planFor(context: Context, record: JSONObject, isSetupDonation: Boolean): CharitySmsPolicy.Plan {
    val campaignId = record.getString("campaignId")
    val info = subscriptions(context).firstOrNull { it.subscriptionId == record.getInt("subscriptionId") } ?: throw IllegalStateException("The selected SIM is unavailable")
    return CharitySmsPolicy.storedPlan(campaignId, info.countryIso, operatorOf(info), if (record.has("amountMinor")) record.getInt("amountMinor") else null, if (record.has("currency")) record.getString("currency") else null, isSetupDonation) ?: throw IllegalStateException("Unsupported SMS campaign")
  }

  /**
   * Opens the premium SMS settings for this package, falling back to the app details screen when
   * that screen is missing or refused; the settingsOpened flag is saved only after a launch call
   * returns without throwing.
   */
  @Synchronized fun openPremiumSettings(context: Context) {
    val settings = Intent("android.settings.PREMIUM_SMS_SETTINGS", Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try { context.startActivity(settings) } catch (_: ActivityNotFoundException) { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: SecurityException) { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    saveSetupFlag(context, "settingsOpened")
  }
  /**
   * Confirmation requires settings to have been opened on this installation and the SIM to pass
   * the country check, and only then sets confirmed.
   */
  @Synchronized fun confirmPremiumSetup(context: Context, subscription: Int) {
    if (!setupFlag(context, "settingsOpened")) throw IllegalStateException("Open premium SMS settings before confirming Always allow")
    ready(context, subscription)
    saveSetupFlag(context, "confirmed")
  }
  /**
   * A setup enrollment still "claimed" when read here is persisted as "unknown"; result still
   * accepts "unknown", so a late sent callback can settle it.
   */
  @Synchronized fun setupDonation(context: Context) = get(context, SETUP_DONATION_ID)?.also { if (it.optString("status") == "claimed") save(context, it.put("status", "unknown")) }
  /**
   * Idempotent per installation: an existing enrollment is returned without sending again. The
   * deadline of now makes the record due at once, and it is sent directly as message 0 rather than
   * through WorkManager.
   */
  @Synchronized fun sendSetupDonation(context: Context, campaignId: String, subscription: Int): JSONObject {
    get(context, SETUP_DONATION_ID)?.let { return it }
    val campaign = CharitySmsPolicy.campaign(campaignId) ?: throw IllegalArgumentException("Unsupported SMS campaign")
    ready(context, subscription, campaignId)
    val record = JSONObject().put("occurrenceId", SETUP_DONATION_ID).put("phase", "setup").put("campaignId", campaignId).put("subscriptionId", subscription).put("currency", campaign.currency).put("status", "armed").put("deadline", System.currentTimeMillis())
    // The claim step persists "claimed" with its time before the send step is handed to the
    // policy, so a crash during sending leaves a claimed record instead of an armed one that could
    // be sent again.
    CharitySmsPolicy.dispatchOnce(record.getString("status"), record.getLong("deadline"), System.currentTimeMillis(), {
      record.put("status", "claimed").put("occurredAt", System.currentTimeMillis())
      save(context, record)
    }) { sendSms(context, record, isSetupDonation = true) }
    return record
  }

  /**
   * Every record uses request code 0, but the data URI carries the id, so each record gets its own
   * PendingIntent, and cancel or reschedule for the same id targets that same alarm.
   */
  private fun operation(context: Context, id: String) = PendingIntent.getBroadcast(context, 0, Intent(context, CharitySmsReceiver::class.java).setAction("${context.packageName}.charity-sms.deadline").setData(Uri.Builder().scheme("charity-sms").authority("deadline").appendPath(id).build()).putExtra("id", id), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
  private fun cancelTimer(context: Context, id: String) { context.getSystemService(AlarmManager::class.java).cancel(operation(context, id)) }
  /**
   * setAlarmClock gives an exact alarm with a MainActivity show intent; the trigger is at least
   * 100 ms ahead, so a deadline already past fires about 100 ms later instead of being rejected.
   */
  private fun schedule(context: Context, record: JSONObject) {
    val alarms = context.getSystemService(AlarmManager::class.java)
    // On API 31 and later, arming fails outright without exact alarm access, rather than falling
    // back to an inexact alarm.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) throw IllegalStateException("Exact alarm access is required for SMS stakes")
    val display = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java).setAction("${context.packageName}.charity-sms.show"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    alarms.setAlarmClock(AlarmManager.AlarmClockInfo(maxOf(System.currentTimeMillis() + 100, record.getLong("deadline")), display), operation(context, record.getString("occurrenceId")))
  }

  /**
   * The public arm path validates SIM, route and premium setup; recoverFollowUp skips that check
   * but accepts only follow_up input bound to this installation.
   */
  @Synchronized fun arm(context: Context, input: JSONObject): JSONObject = armRecord(context, input, true)
  @Synchronized fun recoverFollowUp(context: Context, input: JSONObject): JSONObject {
    require(input.optString("phase") == "follow_up")
    check(isCurrentInstallation(context, input.optString("installationId"))) { "restored_commitment: create a new alarm on this installation" }
    return armRecord(context, input, false)
  }
  /**
   * Merges client input into a stored record. Derived fields always override the input, and an
   * existing record constrains what may change.
   */
  private fun armRecord(context: Context, input: JSONObject, validateDevice: Boolean): JSONObject {
    val id = input.getString("occurrenceId"); require(id.isNotBlank() && input.getString("ownerId").isNotBlank())
    val campaign = requireNotNull(CharitySmsPolicy.campaign(input.getString("campaignId")))
    val amount = input.optInt("amountMinor", 500)
    val expectedMessages = CharitySmsPolicy.messageCount(campaign.id, amount)
    // The getDouble comparisons reject fractional numbers that optInt would truncate, e.g.
    // amountMinor 500.5 reads as 500 but 500.5 ≠ 500.0, so it fails; the same holds for
    // messageCount.
    require(!input.has("amountMinor") || input.getDouble("amountMinor") == amount.toDouble())
    require(!input.has("messageCount") || input.getDouble("messageCount") == expectedMessages.toDouble())
    require(input.optInt("messageCount", expectedMessages) == expectedMessages)
    require(input.optString("currency", "EGP") == campaign.currency)
    // An existing record must belong to the same owner; terminal records are returned unchanged;
    // others must still belong to this installation, and if not currentCommitment cancels them and
    // check throws.
    val existing = get(context, id)
    if (existing != null) {
      require(existing.getString("ownerId") == input.getString("ownerId"))
      if (existing.optString("status") in CharitySmsPolicy.terminal) return existing
      check(currentCommitment(context, existing)) { "restored_commitment: create a new alarm on this installation" }
    }
    val phase = input.optString("phase", "alarm"); require(phase in setOf("alarm", "follow_up"))
    val staged = phase == "alarm" && input.optBoolean("stageOnly", false)
    if (existing != null) {
      // Returns the existing record unchanged when the request would downgrade follow_up to alarm,
      // re-stage an armed record, re-arm an armed follow_up, revive a record waiting for follow-up
      // as an alarm, or re-arm a cancelled alarm whose trigger time has passed.
      if ((existing.optString("phase") == "follow_up" && phase == "alarm") ||
        (staged && existing.optString("status") == "armed") ||
        (existing.optString("phase") == "follow_up" && phase == "follow_up" && existing.optString("status") == "armed") ||
        (existing.optString("status") == "waiting_follow_up" && phase == "alarm") ||
        (existing.optString("status") == "cancelled" && phase == "alarm" && input.optLong("triggerTimestamp") <= System.currentTimeMillis())) return existing
      // Once the existing trigger time has passed, campaign, SIM and amount are frozen, so a
      // commitment cannot be changed after its alarm was due.
      if (existing.optLong("triggerTimestamp") <= System.currentTimeMillis()) require(existing.getString("campaignId") == input.getString("campaignId") && existing.getInt("subscriptionId") == input.getInt("subscriptionId") && existing.optInt("amountMinor", 500) == amount)
    }
    if (validateDevice) {
      ready(context, input.getInt("subscriptionId"), campaign.id)
      check(setupConfirmed(context)) { "Finish premium SMS setup before arming SMS stakes" }
    }
    // Derived fields replace whatever the input held, including an empty messages array and
    // revision 0, and staged input is stored as prepared rather than armed; an alarm-phase input
    // must carry a numeric deadline, which schedule reads with getLong.
    val record = JSONObject(input.toString()).put("amountMinor", amount).put("messageCount", expectedMessages).put("currency", campaign.currency).put("messages", JSONArray()).put("revision", 0).put("installationId", installationId(context)).put("phase", phase).put("status", if (staged) "prepared" else "armed").put("deadlineKind", "ring")
    save(context, record)
    // Follow-up records get no alarm, and any alarm left from an earlier alarm phase is cancelled;
    // they are sent through dispatchFollowUp.
    if (phase == "alarm") schedule(context, record) else cancelTimer(context, id)
    return record
  }
  /**
   * Applies only to alarm-phase records that are armed or prepared; a deadline of zero or less
   * means no alarm send, so the record waits for follow-up and its timer is cancelled.
   */
  @Synchronized fun update(context: Context, id: String, deadline: Long, kind: String) {
    val record = get(context, id) ?: return
    if (!currentCommitment(context, record)) return
    if (record.optString("phase") != "alarm" || record.optString("status") !in setOf("armed", "prepared")) return
    if (deadline <= 0) { save(context, record.put("status", "waiting_follow_up")); cancelTimer(context, id); return }
    require(kind in setOf("ring", "idle"))
    // A prepared record is armed only for an idle deadline, a known first post time, or a deadline
    // past trigger plus ring window; otherwise the call changes nothing. E.g. trigger 1_000_000
    // and window 60_000: a ring deadline of 1_050_000 leaves it prepared, while 1_070_000 arms it.
    if (record.optString("status") == "prepared") {
      if (kind == "idle" || record.has("firstPostedAt") || deadline > record.optLong("triggerTimestamp") + record.optLong("ringWindowMillis")) {
        save(context, record.put("status", "armed"))
      } else return
    }
    // A later ring deadline only pushes the stored one forward and back-fills firstPostedAt as
    // deadline minus window, e.g. 1_090_000 − 60_000 = 1_030_000; any other change to a deadline
    // already passed dispatches immediately, so a lapsed deadline cannot be extended.
    val advanceOnly = kind == "ring" && record.optString("deadlineKind") == "ring" && deadline > record.getLong("deadline")
    if (!advanceOnly && System.currentTimeMillis() >= record.getLong("deadline")) { dispatch(context, id); return }
    record.put("deadline", deadline).put("deadlineKind", kind)
    if (advanceOnly) record.put("firstPostedAt", deadline - record.optLong("ringWindowMillis"))
    save(context, record); schedule(context, record)
  }
  /**
   * A failed outcome forces an immediate send by setting deadline to now and status armed;
   * otherwise the record waits for follow-up only when dismissed with followUp, else it is
   * cancelled, and its alarm is removed either way.
   */
  @Synchronized fun finishPrimary(context: Context, id: String, outcome: String, followUp: Boolean) {
    val record = get(context, id) ?: return
    if (!currentCommitment(context, record)) return
    if (record.optString("phase") != "alarm" || record.optString("status") in CharitySmsPolicy.terminal) return
    if (outcome == "failed") { record.put("deadline", System.currentTimeMillis()).put("status", "armed"); save(context, record); dispatch(context, id); return }
    record.put("status", if (outcome == "dismissed" && followUp) "waiting_follow_up" else "cancelled")
    save(context, record)
    cancelTimer(context, id)
  }
  /**
   * Cancels only pending alarm-phase records of the given alarm; follow-up, waiting and claimed
   * records are left alone.
   */
  @Synchronized fun cancelAlarm(context: Context, alarmId: String) { all(context).filter { it.optString("alarmId") == alarmId && it.optString("phase") == "alarm" && it.optString("status") in setOf("armed", "prepared") }.forEach { it.put("status", "cancelled"); save(context, it); cancelTimer(context, it.getString("occurrenceId")) } }
  /**
   * Cancels a record of any phase unless its status is terminal, and removes its alarm.
   */
  @Synchronized fun cancel(context: Context, id: String) { val record = get(context, id) ?: return; if (record.optString("status") in CharitySmsPolicy.terminal) return; record.put("status", "cancelled"); save(context, record); cancelTimer(context, id) }

  /**
   * Handles a due alarm-phase record. For a ring deadline with no observed post time, it first
   * looks for the active notification whose extras bundle has id "alarm:<alarmId>" and data
   * occurrenceId equal to this id.
   */
  @Synchronized fun dispatch(context: Context, id: String) {
    val record = get(context, id) ?: return
    if (!currentCommitment(context, record)) return
    if (record.optString("phase") != "alarm") return
    if (record.optString("status") in setOf("armed", "prepared") && record.optString("deadlineKind") == "ring" && (record.optString("status") == "prepared" || !record.has("firstPostedAt"))) {
      val posted = context.getSystemService(NotificationManager::class.java).activeNotifications.firstOrNull { entry -> val notifeeNotification = entry.notification.extras.getBundle("notifee.notification") ?: return@firstOrNull false; notifeeNotification.getString("id") == "alarm:${record.optString("alarmId")}" && notifeeNotification.getBundle("data")?.getString("occurrenceId") == id }
      if (record.optString("status") == "prepared") {
        // A prepared record becomes armed only when the policy accepts the observation result;
        // otherwise it is cancelled with notification_not_observed and never sent.
        if (!CharitySmsPolicy.mayActivatePrepared(posted != null)) { save(context, record.put("status", "cancelled").put("errorCode", "notification_not_observed")); cancelTimer(context, id); return }
        record.put("status", "armed")
      }
      posted?.let {
        record.put("firstPostedAt", it.postTime)
        // The deadline restarts from the later of trigger time and post time, e.g. trigger
        // 1_000_000, posted 1_005_000 and window 60_000 give 1_065_000; the next firing finds
        // firstPostedAt set and skips this block.
        val observedDeadline = maxOf(record.getLong("triggerTimestamp"), it.postTime) + record.optLong("ringWindowMillis")
        record.put("deadline", observedDeadline)
        save(context, record)
        // Reschedule before dispatching if the ring window is still open.
        if (System.currentTimeMillis() < observedDeadline) { schedule(context, record); return }
      }
    }
    dispatchRecord(context, record)
  }
  /**
   * Setting the deadline to now makes a follow-up record due at once, since follow-ups have no
   * timer.
   */
  @Synchronized fun dispatchFollowUp(context: Context, id: String) {
    val record = get(context, id) ?: return
    if (!currentCommitment(context, record)) return
    if (record.optString("phase") != "follow_up") return
    dispatchRecord(context, record.put("deadline", System.currentTimeMillis()))
  }

  /**
   * The claim step marks the record claimed, gives a record without messages a single-message
   * batch of 500, saves and cancels the timer before the batch is enqueued, so a repeated firing
   * finds it already claimed.
   */
  private fun dispatchRecord(context: Context, record: JSONObject) {
    if (!currentCommitment(context, record)) return
    val id = record.getString("occurrenceId")
    CharitySmsPolicy.dispatchOnce(record.optString("status"), record.optLong("deadline"), System.currentTimeMillis(), {
      record.put("status", "claimed").put("occurredAt", System.currentTimeMillis())
      if (!record.has("messages")) record.put("messages", JSONArray()).put("messageCount", 1).put("amountMinor", 500)
      save(context, record); cancelTimer(context, id)
    }) { enqueueBatch(context, id) }
  }

  /**
   * The unique work name plus KEEP means a second enqueue for the same id while work is pending or
   * running is ignored.
   */
  private fun enqueueBatch(context: Context, id: String) {
    val input = Data.Builder().putString("id", id).build()
    val work = OneTimeWorkRequestBuilder<CharitySmsBatchWorker>().setInputData(input).build()
    WorkManager.getInstance(context).enqueueUniqueWork("charity-sms-batch:$id", ExistingWorkPolicy.KEEP, work)
  }
  /**
   * A missing messages array yields an empty list.
   */
  private fun messages(record: JSONObject) = (record.optJSONArray("messages") ?: JSONArray()).let { array -> List(array.length()) { array.getJSONObject(it) } }
  /**
   * Each batch save raises revision by one, which acknowledge compares against.
   */
  private fun saveBatch(context: Context, record: JSONObject) { save(context, record.put("revision", record.optLong("revision") + 1).put("occurredAt", System.currentTimeMillis())) }
  /**
   * Ends a batch. Each message's status is mapped by the policy, and changed ones get the given
   * code or batch_stopped. The batch is "sent" only when every planned message is present and
   * sent, "unknown" if any may have gone out, and "failed" otherwise. E.g. messageCount 3 with
   * [sent, sent] gives "unknown".
   */
  private fun stopBatch(context: Context, record: JSONObject, errorCode: String? = null) {
    val items = messages(record).onEach { item ->
      val status = item.getString("status")
      val stopped = CharitySmsPolicy.stoppedMessageStatus(status)
      if (stopped != status) item.put("status", stopped).put("errorCode", errorCode ?: "batch_stopped")
    }
    record.put("messages", JSONArray(items))
    record.put("status", if (items.size == record.optInt("messageCount", 1) && items.all { it.optString("status") == "sent" }) {
      "sent"
    } else if (items.any { it.optString("status") in setOf("sent", "claimed", "unknown") }) {
      "unknown"
    } else "failed")
    // batchStopped makes advanceBatch, result and runBatch's cleanup treat the batch as finished.
    record.put("batchStopped", true)
    errorCode?.let { record.put("errorCode", it) }
    saveBatch(context, record)
  }

  /**
   * Ids of batches with a runner in this process, read and changed only under the object monitor;
   * reconcile skips these ids.
   */
  private val activeBatches = mutableSetOf<String>()

  /**
   * A second runner for the same id returns at once. Before looping, a batch from another
   * installation is stopped, and so is one with a leftover claimed message: there is no way to
   * know whether that message was sent, so it becomes unknown.
   */
  fun runBatch(context: Context, id: String, stopped: () -> Boolean) {
    // Only one runner per batch at a time.
    synchronized(this) { if (!activeBatches.add(id)) return }
    try {
      val proceed = synchronized(this) {
        val current = get(context, id) ?: return@synchronized false
        if (!isCurrentInstallation(context, current.optString("installationId"))) {
          stopBatch(context, current, errorCode = "installation_changed")
          return@synchronized false
        }
        if (messages(current).any { it.optString("status") == "claimed" }) {
          messages(current).filter { it.optString("status") == "claimed" }.forEach { it.put("status", "unknown").put("errorCode", "worker_interrupted") }
          current.put("messages", JSONArray(messages(current)))
          stopBatch(context, current, errorCode = "worker_interrupted")
          return@synchronized false
        }
        true
      }
      // Sleeping happens outside the monitor, so result callbacks can update the record between
      // steps; the loop ends when advanceBatch returns a negative delay or stopped() is true.
      if (proceed) while (!stopped()) {
        val delay = advanceBatch(context, id); if (delay < 0) break; Thread.sleep(delay)
      }
    } finally { synchronized(this) { try { get(context, id)?.takeIf { !it.optBoolean("batchStopped") && it.optString("status") == "claimed" }?.also { current ->
      messages(current).filter { it.optString("status") == "claimed" }.forEach { it.put("status", "unknown").put("errorCode", "worker_interrupted") }
      current.put("messages", JSONArray(messages(current)))
      stopBatch(context, current, errorCode = "worker_interrupted")
    } } finally { activeBatches.remove(id) } } }
  }
  /**
   * Returns milliseconds to wait before the next call, or -1 to end the loop.
   */
  @Synchronized private fun advanceBatch(context: Context, id: String): Long {
    val record = get(context, id) ?: return -1L
    if (record.optString("status") != "claimed" || record.optBoolean("batchStopped")) return -1L
    if (!isCurrentInstallation(context, record.optString("installationId"))) { stopBatch(context, record, errorCode = "installation_changed"); return -1L }
    val items = messages(record)
    val lastItem = items.lastOrNull()
    val now = System.currentTimeMillis()
    if (lastItem != null && lastItem.optString("status") == "claimed") {
      // A claimed last message gets 15 s for its callback, polled every 100 ms, e.g. claimed at
      // 10_000: at 20_000 it returns 100, at 25_000 it times out and stops the batch.
      if (now - lastItem.getLong("occurredAt") < 15_000L) return 100
      lastItem.put("status", "unknown").put("errorCode", "callback_timeout"); record.put("messages", JSONArray(items)); stopBatch(context, record, errorCode = "callback_timeout")
      return -1L
    }
    // A negative number means nothing is left to send, and stopBatch settles the final status;
    // batch numbers are positive because sendSms and result treat 0 as the single-message path.
    val messageNumber = CharitySmsPolicy.nextMessage(items.map { it.getString("status") }, record.optInt("messageCount", 1), record.optBoolean("batchStopped"), true)
    if (messageNumber < 0) { stopBatch(context, record); return -1L }
    val preferences = context.getSharedPreferences("charity-sms-pacing-v1", Context.MODE_PRIVATE)
    // Pacing uses one timestamp shared by all batches, and a wait is capped at 3 s so stop
    // requests and callbacks are rechecked often.
    val delay = CharitySmsPolicy.pacingDelay(preferences.getLong("lastDispatchAt", 0), now)
    if (delay > 0) return minOf(delay, 3_000L)
    val current = JSONObject().put("index", messageNumber).put("status", "claimed").put("occurredAt", now)
    // The claimed item and the pacing time are committed before sendSms runs, so a crash mid-send
    // leaves a claimed item that is later marked unknown instead of being sent twice.
    CharitySmsPolicy.claimMessage({
      saveBatch(context, record.put("messages", JSONArray(items + current)))
      if (!preferences.edit().putLong("lastDispatchAt", now).commit()) throw IllegalStateException("Cannot persist SMS pacing")
    }) { sendSms(context, record, isSetupDonation = false, messageNumber) }
    return 100
  }
  /**
   * Without confirmed setup, a batch message is recorded as a failure through result with
   * RESULT_ERROR_GENERIC_FAILURE, while the setup enrollment is saved as failed with
   * setup_required; thrown errors during sending follow the same split.
   */
  private fun sendSms(context: Context, record: JSONObject, isSetupDonation: Boolean, messageNumber: Int = 0) {
    if (!CharitySmsPolicy.maySendWithSetup(isSetupDonation, setupConfirmed(context))) {
      if (messageNumber > 0) { result(context, record.getString("occurrenceId"), result = SmsManager.RESULT_ERROR_GENERIC_FAILURE, index = messageNumber); return }
      save(context, record.put("status", "failed").put("errorCode", "setup_required"))
      return
    }
    val id = record.getString("occurrenceId")
    try {
      ready(context, record.getInt("subscriptionId"), record.getString("campaignId"))
      val plan = planFor(context, record, isSetupDonation)
      // messageNumber may not exceed the plan's count, so a batch cannot send more texts than the
      // campaign allows.
      check(messageNumber <= plan.count) { "Unsupported SMS campaign" }
      // The data URI includes id and message number, so every message gets its own sent
      // PendingIntent; FLAG_MUTABLE lets the SMS service add its result extras.
      val sent = PendingIntent.getBroadcast(context, 0, Intent(context, CharitySmsResultReceiver::class.java).setAction("${context.packageName}.charity-sms.sent").setData(Uri.Builder().scheme("charity-sms").authority("sent").appendPath(id).appendPath(messageNumber.toString()).build()).putExtra("id", id).putExtra("index", messageNumber), PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
      SmsManager.getSmsManagerForSubscriptionId(record.getInt("subscriptionId")).sendTextMessage(plan.shortcode, null, plan.message, sent, null)
    } catch (error: Exception) { if (messageNumber > 0) result(context, id, result = SmsManager.RESULT_ERROR_GENERIC_FAILURE, index = messageNumber) else save(context, record.put("status", "failed").put("errorCode", error.javaClass.simpleName)) }
  }

  /**
   * For index above 0, one message's status comes from the policy; repeated callbacks that change
   * nothing are ignored, a failure records failureCode, and a failed message or an already stopped
   * batch ends the batch. For index 0, only a claimed or unknown record is settled as sent or
   * failed.
   */
  @Synchronized fun result(context: Context, id: String, result: Int, index: Int = 0, cause: Int = -1) {
    val record = get(context, id) ?: return
    if (index > 0) {
      val items = messages(record)
      val current = items.firstOrNull { it.optInt("index") == index } ?: return
      val currentStatus = current.optString("status")
      val status = CharitySmsPolicy.callbackStatus(currentStatus, result == Activity.RESULT_OK)
      if (currentStatus == status) return
      current.put("status", status)
      current.put("occurredAt", System.currentTimeMillis())
      if (status == "failed") current.put("errorCode", CharitySmsPolicy.failureCode(result, cause)) else current.remove("errorCode")
      record.put("messages", JSONArray(items))
      if (!record.optBoolean("batchStopped") && status != "failed") saveBatch(context, record) else stopBatch(context, record)
      return
    }
    if (record.optString("status") !in setOf("claimed", "unknown")) return
    record.put("status", if (result == Activity.RESULT_OK) "sent" else "failed").put("occurredAt", System.currentTimeMillis())
    if (result != Activity.RESULT_OK) record.put("errorCode", CharitySmsPolicy.failureCode(result, cause))
    save(context, record)
  }
  /**
   * For records still bound to this installation, a claimed batch without a local runner is
   * re-enqueued, and a claimed single record becomes unknown since its outcome cannot be learnt. A
   * pending alarm record is dispatched if due, else its alarm is registered again.
   */
  @Synchronized fun reconcile(context: Context) { all(context).filter { currentCommitment(context, it) }.forEach { val id = it.getString("occurrenceId"); when (it.optString("status")) { "claimed" -> if (it.has("messages")) { if (id !in activeBatches) if (isCurrentInstallation(context, it.optString("installationId"))) enqueueBatch(context, id) else { messages(it).filter { message -> message.optString("status") == "claimed" }.forEach { message -> message.put("status", "unknown").put("errorCode", "installation_changed") }; it.put("messages", JSONArray(messages(it))); stopBatch(context, it, errorCode = "installation_changed") } } else { it.put("status", "unknown"); save(context, it) }; "prepared", "armed" -> if (it.optString("phase") == "alarm") { if (it.optLong("deadline") <= System.currentTimeMillis()) dispatch(context, id) else schedule(context, it) } } } }
  /**
   * Records with revision are acknowledged by revision number passed as text, e.g. revision 4
   * accepts "4" but ignores "3"; other records need the exact status string.
   */
  @Synchronized fun acknowledge(context: Context, id: String, status: String) { val record = get(context, id) ?: return; if (record.has("revision")) { if (status.toLongOrNull() == record.optLong("revision")) save(context, record.put("acknowledgedRevision", record.optLong("revision"))) } else if (record.optString("status") == status) save(context, record.put("acknowledgedStatus", status)) }
  /**
   * Key of the setup enrollment record; it also selects that record's separate preferences file.
   */
  private const val SETUP_DONATION_ID = "sms-premium-setup-enrollment-v1"
}
