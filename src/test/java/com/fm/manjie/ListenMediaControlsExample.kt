/*
 * Runs the module once from start to finish under Robolectric and prints each step instead of
 * asserting anything. It registers the package and updates the controls with a full set of
 * options. It then reads back the posted notification's texts and buttons, presses one button, and
 * hides the controls. TestReactContext prints each event sent to JavaScript as it happens, so the
 * button's event appears between the press line and the hide line.
 */
package com.fm.manjie

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper

import com.facebook.react.bridge.Arguments

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the host's part once: registers the package, updates the controls, presses a button and
 * hides them, printing what JavaScript and the listener would see. Kept out of the default test run
 * by its name; run it with `mvn -q test -Dtest=ListenMediaControlsExample`.
 */
@RunWith(RobolectricTestRunner::class)
class ListenMediaControlsExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    // This is granted first because update resolves false and posts nothing without it, and then
    // single() would find no notification.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val reactContext = TestReactContext(app) { eventName, data -> println("JavaScript receives $eventName $data") }
    val module = ListenMediaControlsPackage().createNativeModules(reactContext).single() as ListenMediaControlsModule

    val options = Arguments.createMap().apply {
      putString("title", "Episode 12")
      putString("artist", "The Host")
      putString("albumTitle", "Evening Stories")
      putBoolean("isPlaying", true)
      putDouble("positionMillis", 61000.0)
      putDouble("durationMillis", 1800000.0)
      putBoolean("canSkipPrevious", true)
      putBoolean("canSkipNext", true)
      putBoolean("canLike", true)
    }
    // ResolvedValue keeps whatever update resolved with; it stays null if the promise is never
    // resolved.
    val updated = ResolvedValue().also { module.update(options, it) }
    println("${module.getName()}.update resolves ${updated.value}")

    val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // single() throws unless exactly one notification is posted.
    val notification = shadowOf(notificationManager).allNotifications.single()
    println("Notification title: ${notification.extras.getCharSequence(Notification.EXTRA_TITLE)}")
    println("Notification text: ${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}")
    println("Notification subtext: ${notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)}")
    println("Buttons: ${notification.actions.joinToString { it.title }}")

    // The next button is found by its label, so changing the label breaks the lookup.
    val next = notification.actions.first { it.title == "下一集" }
    println("Pressing ${next.title}")
    next.actionIntent.send()
    // The button's broadcast is delivered only once the main looper is idled, and only then does
    // its event print.
    shadowOf(Looper.getMainLooper()).idle()

    val hidden = ResolvedValue().also { module.hide(it) }
    println("hide resolves ${hidden.value}; notifications left: ${shadowOf(notificationManager).allNotifications.size}")
  }
}
