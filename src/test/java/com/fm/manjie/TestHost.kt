/*
 * Plays React Native's host for tests and the example. TestReactContext answers every getJSModule
 * request with an event emitter that forwards to onEvent, and ResolvedValue records what a promise
 * resolved with.
 */
package com.fm.manjie

import android.content.Context

import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * The host's part for tests and the example: a React context whose event emitter hands each event
 * that JavaScript would receive to [onEvent].
 */
class TestReactContext(
  context: Context,
  private val onEvent: (eventName: String, data: Any?) -> Unit,
) : ReactApplicationContext(context) {
  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    object : DeviceEventManagerModule.RCTDeviceEventEmitter {
      override fun emit(eventName: String, data: Any?) = onEvent(eventName, data)
    } as T
}

/** Keeps the value that a promise resolved with. */
class ResolvedValue : Promise {
  /**
   * Stays null until resolve is called; a later resolve overwrites the earlier value.
   */
  var value: Any? = null

  override fun resolve(value: Any?) {
    this.value = value
  }
}
