package com.fm.manjie

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListenMediaControlsModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  /** The actions that JavaScript received, in order. */
  private val events = mutableListOf<String?>()

  private val reactContext = object : ReactApplicationContext(app) {
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
          events += (data as WritableMap).getString("action")
        }
      } as T
  }

  private val module = ListenMediaControlsModule(reactContext)

  init {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
  }

  private class Result : Promise {
    var value: Any? = null

    override fun resolve(value: Any?) {
      this.value = value
    }
  }

  private fun update(vararg options: Pair<String, Any?>): Any? {
    val map = Arguments.createMap()
    for ((key, value) in options) {
      when (value) {
        is Boolean -> map.putBoolean(key, value)
        is Number -> map.putDouble(key, value.toDouble())
        else -> map.putString(key, value as String?)
      }
    }
    return Result().also { module.update(map, it) }.value
  }

  private fun notification(): Notification? = shadowOf(notificationManager).getNotification(NOTIFICATION_ID)

  private fun Notification.text(key: String): String? = extras.getCharSequence(key)?.toString()

  private fun Notification.buttons(): List<String> = actions.orEmpty().map { it.title.toString() }

  @Test
  fun updatePostsTheNotification() {
    val resolved = update("title" to " Episode 1 ", "artist" to "Host", "isPlaying" to true, "canSkipNext" to true)

    assertEquals(true, resolved)
    val posted = notification()!!
    assertEquals("Episode 1", posted.text(Notification.EXTRA_TITLE))
    assertEquals("Host", posted.text(Notification.EXTRA_TEXT))
    assertEquals(listOf("暂停", "下一集"), posted.buttons())
  }

  private companion object {
    const val NOTIFICATION_ID = 4301
  }
}
