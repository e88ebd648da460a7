/*
 * Registers ListenMediaControlsModule with React Native: the package hands out that module as its
 * only native module, built on the given context, and no view managers.
 */
package com.fm.manjie

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Hands React Native the media controls module. The app adds it to its package list.
 */
class ListenMediaControlsPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(ListenMediaControlsModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
