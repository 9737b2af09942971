/*
 * Exposes CharitySms operations to React Native JavaScript as promise-based bridge methods. Every
 * method goes through perform, which resolves the promise with the lambda's result or rejects it
 * with code "charity_sms_failed" on any Exception. Results cross the bridge as JSON strings built
 * from CharitySms return values. Commands that have no result resolve with null.
 */
package com.torbevio.snoozeandlose

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.common.LifecycleState
import org.json.JSONArray
import org.json.JSONObject

class CharitySmsModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  override fun getName() = "CharitySmsModule"

  /**
   * Any Exception thrown inside run becomes a rejection carrying the exception's message,
   * including a failed check or a JSONObject parse error. A null result resolves the promise with
   * null.
   */
  private fun perform(promise: Promise, run: () -> Any?) {
    try {
      promise.resolve(run())
    } catch (error: Exception) {
      promise.reject("charity_sms_failed", error.message, error)
    }
  }

  @ReactMethod
  fun capabilities(promise: Promise) =
    perform(promise) { CharitySms.capabilities(context).toString() }

  @ReactMethod
  fun openPremiumSmsSettings(promise: Promise) =
    perform(promise) {
      CharitySms.openPremiumSettings(context)
      CharitySms.capabilities(context).toString()
    }

  @ReactMethod
  fun confirmPremiumSmsSetup(subscriptionId: Int, promise: Promise) =
    perform(promise) {
      CharitySms.confirmPremiumSetup(context, subscriptionId)
      CharitySms.capabilities(context).toString()
    }

  @ReactMethod
  fun sendSetupDonation(campaignId: String, subscriptionId: Int, promise: Promise) =
    perform(promise) {
      // Sending needs a current activity whose lifecycle state is RESUMED. Otherwise check throws
      // IllegalStateException with this message, and perform turns it into a rejection.
      check(context.currentActivity != null && context.lifecycleState == LifecycleState.RESUMED) {
        "Open the app to request the optional setup donation"
      }
      CharitySms.sendSetupDonation(context, campaignId, subscriptionId).toString()
    }

  @ReactMethod
  fun getSetupDonation(promise: Promise) =
    perform(promise) { CharitySms.setupDonation(context)?.toString() }

  @ReactMethod
  fun arm(json: String, promise: Promise) =
    perform(promise) { CharitySms.arm(context, JSONObject(json)).toString() }

  @ReactMethod
  fun updateDeadline(id: String, deadline: Double, kind: String, promise: Promise) =
    perform(promise) {
      // The deadline arrives as a JS number, so it is a Double here; toLong truncates it toward
      // zero, so 1.9 becomes 1.
      CharitySms.update(context, id, deadline.toLong(), kind)
      null
    }

  @ReactMethod
  fun finishPrimary(id: String, outcome: String, followUp: Boolean, promise: Promise) =
    perform(promise) {
      CharitySms.finishPrimary(context, id, outcome, followUp)
      null
    }

  @ReactMethod
  fun cancelAlarm(id: String, promise: Promise) =
    perform(promise) {
      CharitySms.cancelAlarm(context, id)
      null
    }

  @ReactMethod
  fun list(promise: Promise) =
    perform(promise) {
      CharitySms.reconcile(context)
      // Reconcile runs first so that the listing reflects its changes. Entries whose phase is
      // "setup" are filtered out.
      JSONArray(CharitySms.all(context).filter { it.optString("phase") != "setup" }).toString()
    }

  @ReactMethod
  fun acknowledge(id: String, status: String, promise: Promise) =
    perform(promise) {
      CharitySms.acknowledge(context, id, status)
      null
    }
}
