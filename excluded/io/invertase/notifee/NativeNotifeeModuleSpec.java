/*
 * Declares the native side of a React Native notification module: an abstract bridge module whose
 * subclass supplies the exported constants and implements every `@ReactMethod` that JavaScript can
 * call. Most methods take a `Promise`, which the implementation settles to return a result or
 * report failure. `getConstants` wraps the subclass's constants map. In debug or internal builds,
 * it checks that the key set is exactly the declared one before returning the map.
 */
package io.invertase.notifee;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeNotifeeModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Returned by `getName`, so it is the name under which JavaScript finds this module.
   */
  public static final String NAME = "NotifeeApiModule";

  public NativeNotifeeModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @Override
  @Nullable
  public final Map<String, Object> getConstants() {
    Map<String, Object> typedExportedConstants = getTypedExportedConstants();

    // Release builds skip the whole check and return the subclass map as is.
    if (ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD) {
      Set<String> obligatoryFlowConstants = new HashSet<>(Arrays.asList(
        "ANDROID_API_LEVEL"
      ));
      Set<String> optionalFlowConstants = new HashSet<>();
      // Undeclared keys are the exported keys minus the obligatory and optional sets. The optional
      // set is empty, so any key other than `ANDROID_API_LEVEL` throws. For example,
      // `{ANDROID_API_LEVEL, FOO}` leaves `{FOO}` and fails.
      Set<String> undeclaredConstants = new HashSet<>(typedExportedConstants.keySet());
      undeclaredConstants.removeAll(obligatoryFlowConstants);
      undeclaredConstants.removeAll(optionalFlowConstants);
      if (!undeclaredConstants.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module Flow doesn't declare constants: %s", undeclaredConstants));
      }
      // This is the same set object, not a copy, so `removeAll` empties the obligatory set itself.
      // That is harmless only because the set is rebuilt on each call. For example, an empty map
      // leaves `{ANDROID_API_LEVEL}` and throws.
      Set<String> missingConstants = obligatoryFlowConstants;
      missingConstants.removeAll(typedExportedConstants.keySet());
      if (!missingConstants.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module doesn't fill in constants: %s", missingConstants));
      }
    }

    // The subclass map is returned unchanged; no copy is made.
    return typedExportedConstants;
  }

  /**
   * In debug builds the result must contain `ANDROID_API_LEVEL` and no other key, and it must not
   * be null because its `keySet` is read.
   */
  protected abstract Map<String, Object> getTypedExportedConstants();

  /**
   * Takes no `Promise`, so nothing is reported back to JavaScript. It pairs with `removeListeners`
   * below.
   */
  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void cancelAllNotifications(Promise promise);

  /**
   * The numeric argument arrives as a `double`, as all JavaScript numbers do over the bridge.
   * `triggerType` may be null.
   */
  @ReactMethod
  public abstract void cancelAllNotificationsWithIds(ReadableArray ids, double type, @Nullable String triggerType, Promise promise);

  @ReactMethod
  public abstract void cancelDisplayedNotification(String id, Promise promise);

  @ReactMethod
  public abstract void cancelDisplayedNotifications(Promise promise);

  @ReactMethod
  public abstract void cancelDisplayedNotificationsWithIds(ReadableArray ids, Promise promise);

  @ReactMethod
  public abstract void cancelNotification(String id, Promise promise);

  @ReactMethod
  public abstract void cancelTriggerNotification(String id, Promise promise);

  @ReactMethod
  public abstract void cancelTriggerNotifications(Promise promise);

  @ReactMethod
  public abstract void cancelTriggerNotificationsWithIds(ReadableArray ids, Promise promise);

  @ReactMethod
  public abstract void createChannel(ReadableMap channel, Promise promise);

  @ReactMethod
  public abstract void createChannelGroup(ReadableMap channelGroup, Promise promise);

  @ReactMethod
  public abstract void createChannelGroups(ReadableArray channelGroups, Promise promise);

  @ReactMethod
  public abstract void createChannels(ReadableArray channels, Promise promise);

  @ReactMethod
  public abstract void createTriggerNotification(ReadableMap notification, ReadableMap trigger, Promise promise);

  /**
   * The decrement is a `double` for the same bridge reason; any rounding to a whole count is up to
   * the implementation.
   */
  @ReactMethod
  public abstract void decrementBadgeCount(double decrementBy, Promise promise);

  @ReactMethod
  public abstract void deleteChannel(String channelId, Promise promise);

  @ReactMethod
  public abstract void deleteChannelGroup(String channelId, Promise promise);

  @ReactMethod
  public abstract void displayNotification(ReadableMap notification, Promise promise);

  @ReactMethod
  public abstract void getBadgeCount(Promise promise);

  @ReactMethod
  public abstract void getChannel(String id, Promise promise);

  @ReactMethod
  public abstract void getChannelGroup(String id, Promise promise);

  @ReactMethod
  public abstract void getChannelGroups(Promise promise);

  @ReactMethod
  public abstract void getChannels(Promise promise);

  @ReactMethod
  public abstract void getDisplayedNotifications(Promise promise);

  @ReactMethod
  public abstract void getInitialNotification(Promise promise);

  @ReactMethod
  public abstract void getNotificationCategories(Promise promise);

  @ReactMethod
  public abstract void getNotificationSettings(Promise promise);

  @ReactMethod
  public abstract void getPowerManagerInfo(Promise promise);

  @ReactMethod
  public abstract void getTriggerNotificationIds(Promise promise);

  @ReactMethod
  public abstract void getTriggerNotifications(Promise promise);

  /**
   * One of the methods with no `Promise`, so callers get no completion or error signal.
   */
  @ReactMethod
  public abstract void hideNotificationDrawer();

  @ReactMethod
  public abstract void incrementBadgeCount(double incrementBy, Promise promise);

  @ReactMethod
  public abstract void isBatteryOptimizationEnabled(Promise promise);

  @ReactMethod
  public abstract void isChannelBlocked(String channelId, Promise promise);

  @ReactMethod
  public abstract void isChannelCreated(String channelId, Promise promise);

  @ReactMethod
  public abstract void openAlarmPermissionSettings(Promise promise);

  @ReactMethod
  public abstract void openBatteryOptimizationSettings(Promise promise);

  /**
   * A null `channelId` is allowed here, unlike the other channel methods, which take a plain
   * `String`.
   */
  @ReactMethod
  public abstract void openNotificationSettings(@Nullable String channelId, Promise promise);

  @ReactMethod
  public abstract void openPowerManagerSettings(Promise promise);

  @ReactMethod
  public abstract void prewarmForegroundService(Promise promise);

  /**
   * The count is a `double` because it comes straight from JavaScript; like `addListener`, it
   * returns nothing.
   */
  @ReactMethod
  public abstract void removeListeners(double count);

  @ReactMethod
  public abstract void requestPermission(ReadableMap permissions, Promise promise);

  /**
   * The count is also a `double`; the implementation settles the `Promise` once the badge is set.
   */
  @ReactMethod
  public abstract void setBadgeCount(double count, Promise promise);

  @ReactMethod
  public abstract void setNotificationCategories(ReadableArray categories, Promise promise);

  @ReactMethod
  public abstract void setNotificationConfig(ReadableMap config, Promise promise);

  @ReactMethod
  public abstract void stopForegroundService(Promise promise);
}
