// Stand-in for React Native's bridge (com.facebook.react.bridge), which is native code and a
// JavaScript engine that don't run on the JVM. It holds only the members this project calls.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

/** The host's context; the running host fills in [getJSModule]. */
abstract class ReactApplicationContext(context: Context) : ContextWrapper(context.applicationContext) {
  /**
   * Abstract here for the test host to supply, whereas React Native's ReactContext implements
   * getJSModule itself.
   */
  abstract fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T
}

/** A module that JavaScript reaches through NativeModules. */
interface NativeModule {
  fun getName(): String

  fun invalidate()
}

/**
 * The context is ignored here, unlike React Native, which keeps it for getReactApplicationContext.
 */
abstract class ReactContextBaseJavaModule(
  @Suppress("UNUSED_PARAMETER") reactContext: ReactApplicationContext,
) : NativeModule {
  override fun invalidate() {}
}

/** An interface whose calls the host forwards to JavaScript. */
interface JavaScriptModule

/** Marks a method that JavaScript may call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface ReadableMap {
  fun hasKey(name: String): Boolean

  fun isNull(name: String): Boolean

  fun getString(name: String): String?

  fun getBoolean(name: String): Boolean

  fun getDouble(name: String): Double
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)

  fun putBoolean(key: String, value: Boolean)

  fun putDouble(key: String, value: Double)
}

/** The plain map that [Arguments.createMap] returns, held on the JVM. */
class JavaOnlyMap : WritableMap {
  private val values = HashMap<String, Any?>()

  override fun hasKey(name: String): Boolean = values.containsKey(name)

  override fun isNull(name: String): Boolean = values[name] == null

  override fun getString(name: String): String? = values[name] as String?

  override fun getBoolean(name: String): Boolean = values[name] as Boolean

  override fun getDouble(name: String): Double = (values[name] as Number).toDouble()

  override fun putString(key: String, value: String?) {
    values[key] = value
  }

  override fun putBoolean(key: String, value: Boolean) {
    values[key] = value
  }

  override fun putDouble(key: String, value: Double) {
    values[key] = value
  }

  override fun toString(): String = values.toString()
}

object Arguments {
  /**
   * Returns a JavaOnlyMap; React Native's createMap returns a WritableNativeMap.
   */
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()
}

/** The answer to a JavaScript call that returns a promise. */
interface Promise {
  fun resolve(value: Any?)
}
