/*
 * Registers ReactNativeShadeModule as the only native module, with no view managers, so React
 * Native can expose it to JavaScript.
 */
package com.jaldedex.reactnativeshade

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ReactNativeShadePackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<ViewManager<*, *>>()

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(ReactNativeShadeModule(reactContext))
}
