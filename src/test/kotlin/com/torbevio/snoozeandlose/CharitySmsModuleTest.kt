package com.torbevio.snoozeandlose

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.telephony.SmsManager
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class CharitySmsModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module get() = (app as ReactApplication).reactNativeHost.reactContext.getNativeModule(CharitySmsModule::class.java)!!
  private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
  private val sms get() = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))

  @Before
  fun phone() {
    resetWorkManager()
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
    sims(sim(1, "eg", "602", "02"))
    sms.clearLastSentTextMessageParams()
  }

  @After
  fun resetWorkManager() {
    listOf("sDelegatedInstance", "sDefaultInstance").forEach {
      WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
  }

  private fun sim(id: Int, country: String, mcc: String, mnc: String) = SubscriptionInfoBuilder.newBuilder()
    .setId(id).setSimSlotIndex(id - 1).setDisplayName("Carrier $id").setCountryIso(country).setMcc(mcc).setMnc(mnc).buildSubscriptionInfo()

  private fun sims(vararg infos: android.telephony.SubscriptionInfo) =
    shadowOf(app.getSystemService(android.telephony.SubscriptionManager::class.java)).setActiveSubscriptionInfos(*infos)

  private fun call(method: (Promise) -> Unit) = RecordingPromise().also { method(it); assertTrue(it.settled) }

  private fun json(method: (Promise) -> Unit) = JSONObject(call(method).value as String)

  private fun record(id: String) = CharitySms.get(app, id)!!

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** The SMS stack's part: the sent PendingIntent goes out with the send result. */
  private fun deliver(result: Int) {
    sms.lastSentTextMessageParams.sentIntent.send(app, result, null)
    idle()
  }

  private fun confirmSetup() {
    call { module.openPremiumSmsSettings(it) }
    call { module.confirmPremiumSmsSetup(1, it) }
  }

  private fun stake(id: String, deadline: Long = System.currentTimeMillis() + 60_000, alarmId: String = "alarm-1") = JSONObject()
    .put("occurrenceId", id).put("ownerId", "owner").put("alarmId", alarmId).put("campaignId", "eg-57357")
    .put("subscriptionId", 1).put("amountMinor", 500).put("deadline", deadline)
    .put("triggerTimestamp", System.currentTimeMillis()).put("ringWindowMillis", 60_000)

  private fun arm(input: JSONObject) = json { module.arm(input.toString(), it) }

  private fun nextAlarm() = alarms.peekNextScheduledAlarm()!!

  private fun status(id: String) = record(id).getString("status")

  /** Fires the deadline alarm once its time has come. */
  private fun fire() {
    val alarm = nextAlarm()
    while (System.currentTimeMillis() < alarm.triggerAtTime) Thread.sleep(10)
    alarms.fireAlarm(alarm)
    idle()
  }

  @Test
  fun capabilitiesDescribeThePhoneAndItsSims() {
    val capabilities = json { module.capabilities(it) }
    assertTrue(capabilities.getBoolean("available"))
    assertEquals("[5,20,50]", capabilities.getJSONArray("smsStakeTiers").toString())
    assertEquals("84035a94", capabilities.getJSONObject("smsCampaignPrints").getString("eg-57357"))
    assertTrue(capabilities.getBoolean("smsPermission") && capabilities.getBoolean("phonePermission"))
    assertFalse(capabilities.getBoolean("premiumSmsSettingsOpened") || capabilities.getBoolean("premiumSmsSetupConfirmed"))
    assertEquals(1, capabilities.getInt("defaultSubscriptionId"))
    val sim = capabilities.getJSONArray("subscriptions").getJSONObject(0)
    assertEquals("SIM 1: Carrier 1", sim.getString("label"))
    assertEquals("eg", sim.getString("country"))
    assertEquals("60202", sim.getString("operator"))
    assertFalse(capabilities.has("lastDonationText"))
  }

  @Test
  fun premiumSetupIsConfirmedOnlyAfterSettingsOpenedForASupportedSim() {
    assertEquals("charity_sms_failed", call { module.confirmPremiumSmsSetup(1, it) }.code)
    assertTrue(json { module.openPremiumSmsSettings(it) }.getBoolean("premiumSmsSettingsOpened"))
    assertEquals("android.settings.PREMIUM_SMS_SETTINGS", shadowOf(app).nextStartedActivity.action)
    sims(sim(1, "eg", "602", "02"), sim(2, "us", "310", "260"))
    assertEquals("charity_sms_failed", call { module.confirmPremiumSmsSetup(2, it) }.code)
    assertTrue(json { module.confirmPremiumSmsSetup(1, it) }.getBoolean("premiumSmsSetupConfirmed"))

    // Where the premium SMS screen is missing, the app details screen opens instead.
    shadowOf(app).checkActivities(true)
    val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
    shadowOf(app.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply {
      activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppDetails" }
    })
    call { module.openPremiumSmsSettings(it) }
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun setupDonationIsSentOnceWhileTheAppIsOpen() {
    assertEquals("charity_sms_failed", call { module.sendSetupDonation("eg-57357", 1, it) }.code)
    Robolectric.buildActivity(MainActivity::class.java).setup()
    assertEquals("claimed", json { module.sendSetupDonation("eg-57357", 1, it) }.getString("status"))
    val text = sms.lastSentTextMessageParams
    assertEquals("57357", text.destinationAddress)
    assertEquals("تبرع", text.text)
    sms.clearLastSentTextMessageParams()
    json { module.sendSetupDonation("eg-57357", 1, it) }
    assertNull(sms.lastSentTextMessageParams)

    text.sentIntent.send(app, Activity.RESULT_OK, null)
    idle()
    assertEquals("sent", json { module.getSetupDonation(it) }.getString("status"))
    assertEquals("sent", json { module.capabilities(it) }.getJSONObject("lastDonationText").getString("status"))
  }

  @Test
  fun stakeIsTextedWhenItsDeadlineAlarmFires() {
    confirmSetup()
    val deadline = System.currentTimeMillis() + 300
    assertEquals("armed", arm(stake("stake", deadline)).getString("status"))
    assertEquals(deadline, nextAlarm().triggerAtTime)
    fire()
    idleMainLooperUntil { sms.lastSentTextMessageParams != null }
    assertEquals("57357", sms.lastSentTextMessageParams.destinationAddress)
    assertEquals("claimed", record("stake").getJSONArray("messages").getJSONObject(0).getString("status"))
    deliver(Activity.RESULT_OK)
    idleMainLooperUntil { status("stake") == "sent" }
    val listed = JSONArray(call { module.list(it) }.value as String).getJSONObject(0)
    assertEquals("sent", listed.getString("status"))
  }

  @Test
  fun dueAlarmLooksForItsNotificationBeforeSending() {
    confirmSetup()
    // A staged record whose alarm notification was never posted is cancelled unsent.
    arm(stake("staged", System.currentTimeMillis() + 200).put("stageOnly", true))
    assertEquals("prepared", status("staged"))
    fire()
    assertEquals("cancelled", status("staged"))
    assertEquals("notification_not_observed", record("staged").getString("errorCode"))

    // A posted notification restarts the ring window from its post time.
    arm(stake("rung", System.currentTimeMillis() + 200))
    val extras = Bundle().apply {
      putBundle("notifee.notification", Bundle().apply {
        putString("id", "alarm:alarm-1")
        putBundle("data", Bundle().apply { putString("occurrenceId", "rung") })
      })
    }
    app.getSystemService(NotificationManager::class.java).notify(7, Notification.Builder(app, "alarms").addExtras(extras).build())
    fire()
    val rung = record("rung")
    assertEquals("armed", rung.getString("status"))
    assertEquals(maxOf(rung.getLong("triggerTimestamp"), rung.getLong("firstPostedAt")) + 60_000, rung.getLong("deadline"))
    assertEquals(rung.getLong("deadline"), nextAlarm().triggerAtTime)
    assertNull(sms.lastSentTextMessageParams)
  }

  @Test
  fun alarmChangesMoveWaitSendOrCancelTheStake() {
    confirmSetup()
    arm(stake("moved"))
    val later = System.currentTimeMillis() + 120_000
    call { module.updateDeadline("moved", later.toDouble(), "idle", it) }
    assertEquals(later, nextAlarm().triggerAtTime)
    call { module.updateDeadline("moved", 0.0, "ring", it) }
    assertEquals("waiting_follow_up", status("moved"))
    assertTrue(alarms.scheduledAlarms.isEmpty())

    arm(stake("dismissed"))
    call { module.finishPrimary("dismissed", "dismissed", true, it) }
    assertEquals("waiting_follow_up", status("dismissed"))
    arm(stake("solved"))
    call { module.finishPrimary("solved", "solved", false, it) }
    assertEquals("cancelled", status("solved"))
    assertTrue(alarms.scheduledAlarms.isEmpty())

    arm(stake("mine"))
    arm(stake("other", alarmId = "alarm-2"))
    call { module.cancelAlarm("alarm-1", it) }
    assertEquals("cancelled", status("mine"))
    assertEquals("armed", status("other"))
    assertEquals("waiting_follow_up", status("moved"))

    arm(stake("failed"))
    call { module.finishPrimary("failed", "failed", false, it) }
    assertEquals("claimed", status("failed"))
    idleMainLooperUntil { sms.lastSentTextMessageParams != null }
  }

  @Test
  fun listReconcilesHidesSetupAndAcknowledges() {
    confirmSetup()
    val stored = app.getSharedPreferences("charity-sms-v1", Context.MODE_PRIVATE).edit()
    stored.putString("single", JSONObject().put("occurrenceId", "single").put("phase", "alarm").put("status", "claimed").toString())
    stored.putString("setup", JSONObject().put("occurrenceId", "setup").put("phase", "setup").put("status", "sent").toString()).commit()
    arm(stake("due", System.currentTimeMillis() + 100))
    Thread.sleep(150)
    val listed = JSONArray(call { module.list(it) }.value as String)
    val byId = List(listed.length()) { listed.getJSONObject(it) }.associateBy { it.getString("occurrenceId") }
    assertEquals(setOf("single", "due"), byId.keys)
    assertEquals("unknown", byId.getValue("single").getString("status"))
    assertEquals("claimed", byId.getValue("due").getString("status"))
    idleMainLooperUntil { sms.lastSentTextMessageParams != null }

    call { module.acknowledge("single", "unknown", it) }
    assertEquals("unknown", record("single").getString("acknowledgedStatus"))
    arm(stake("revised"))
    call { module.acknowledge("revised", "1", it) }
    assertFalse(record("revised").has("acknowledgedRevision"))
    call { module.acknowledge("revised", "0", it) }
    assertEquals(0L, record("revised").getLong("acknowledgedRevision"))
  }

  @Test
  fun followUpDonationIsArmedWithoutAlarmSentRecoveredAndCancelled() {
    confirmSetup()
    assertEquals("armed", CharitySms.arm(app, stake("follow").put("phase", "follow_up")).getString("status"))
    assertTrue(alarms.scheduledAlarms.isEmpty())
    CharitySms.dispatchFollowUp(app, "follow")
    idleMainLooperUntil { sms.lastSentTextMessageParams != null }
    deliver(Activity.RESULT_OK)
    idleMainLooperUntil { status("follow") == "sent" }

    val snapshot = CharitySms.bindFollowUpSnapshot(app, stake("restored").put("phase", "follow_up"))
    assertEquals("armed", CharitySms.recoverFollowUp(app, snapshot).getString("status"))
    assertThrows(IllegalStateException::class.java) {
      CharitySms.recoverFollowUp(app, stake("foreign").put("phase", "follow_up").put("installationId", "another-install"))
    }
    CharitySms.cancel(app, "restored")
    assertEquals("cancelled", status("restored"))
  }

  @Test
  fun recordsOfAnotherInstallOrAStoppedWorkerAreSettledUnsent() {
    val installation = CharitySms.bindFollowUpSnapshot(app, JSONObject()).getString("installationId")
    app.getSharedPreferences("charity-sms-v1", Context.MODE_PRIVATE).edit()
      .putString("foreign", stake("foreign").put("phase", "alarm").put("status", "armed").put("installationId", "another-install").toString())
      .putString("interrupted", stake("interrupted").put("phase", "alarm").put("status", "claimed").put("installationId", installation)
        .put("messageCount", 1).put("messages", JSONArray().put(JSONObject().put("index", 1).put("status", "claimed"))).toString())
      .commit()
    CharitySms.dispatch(app, "foreign")
    assertEquals("cancelled", status("foreign"))
    assertEquals("installation_changed", record("foreign").getString("errorCode"))

    CharitySms.runBatch(app, "interrupted") { false }
    val interrupted = record("interrupted")
    assertEquals("unknown", interrupted.getString("status"))
    assertEquals("worker_interrupted", interrupted.getJSONArray("messages").getJSONObject(0).getString("errorCode"))
    assertNull(sms.lastSentTextMessageParams)
  }
}
