/*
 * The application Android creates from the manifest: a React Native application whose packages
 * register the SMS stake, alarm audio and alarm permission modules.
 */
package com.torbevio.snoozeandlose

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {
  private val reactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(CharitySmsPackage(), AlarmPackage())
  }

  override fun getReactNativeHost(): ReactNativeHost = reactNativeHost
}
