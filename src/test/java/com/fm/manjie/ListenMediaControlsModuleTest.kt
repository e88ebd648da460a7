package com.fm.manjie

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

  private val reactContext = TestReactContext(app) { _, data -> events += (data as WritableMap).getString("action") }

  private val module = ListenMediaControlsPackage().createNativeModules(reactContext).single() as ListenMediaControlsModule

  init {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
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
    return ResolvedValue().also { module.update(map, it) }.value
  }

  private fun notification(): Notification? = shadowOf(notificationManager).getNotification(NOTIFICATION_ID)

  private fun Notification.text(key: String): String? = extras.getCharSequence(key)?.toString()

  private fun Notification.buttons(): List<String> = actions.orEmpty().map { it.title.toString() }

  @Test
  fun packageHandsOnTheNamedModuleThatPosts() {
    val modules = ListenMediaControlsPackage().createNativeModules(reactContext)

    assertEquals(listOf("ListenMediaControls"), modules.map { it.getName() })
    assertEquals(emptyList<Any>(), ListenMediaControlsPackage().createViewManagers(reactContext))
    (modules.single() as ListenMediaControlsModule).update(Arguments.createMap(), ResolvedValue())
    assertEquals(app.getString(R.string.app_name), notification()!!.text(Notification.EXTRA_TITLE))
  }

  @Test
  fun updatePostsTheNotification() {
    val resolved = update("title" to " Episode 1 ", "artist" to "Host", "isPlaying" to true, "canSkipNext" to true)

    assertEquals(true, resolved)
    val posted = notification()!!
    assertEquals("Episode 1", posted.text(Notification.EXTRA_TITLE))
    assertEquals("Host", posted.text(Notification.EXTRA_TEXT))
    assertEquals(listOf("暂停", "下一集"), posted.buttons())
  }

  @Test
  fun notificationTextRules() {
    update("artist" to "", "albumTitle" to "A")
    assertEquals("A", notification()!!.text(Notification.EXTRA_TEXT))
    assertNull(notification()!!.text(Notification.EXTRA_SUB_TEXT))

    update("artist" to "B", "albumTitle" to "A")
    assertEquals("B", notification()!!.text(Notification.EXTRA_TEXT))
    assertEquals("A", notification()!!.text(Notification.EXTRA_SUB_TEXT))
  }

  private companion object {
    const val NOTIFICATION_ID = 4301
  }
}
