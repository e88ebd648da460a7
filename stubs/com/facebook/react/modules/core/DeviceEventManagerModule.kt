// Stand-in for React Native's DeviceEventManagerModule: only the emitter interface that native
// modules use to send events to JavaScript, which the host implements.
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

class DeviceEventManagerModule private constructor() {
  interface RCTDeviceEventEmitter : JavaScriptModule {
    fun emit(eventName: String, data: Any?)
  }
}
