/*
 * Registers AlarmAudioModule and AlarmPermissionModule with React Native. createNativeModules
 * returns new modules bound to the given context, and the package provides no view managers.
 */
package com.torbevio.snoozeandlose

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class AlarmPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(AlarmAudioModule(context), AlarmPermissionModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
