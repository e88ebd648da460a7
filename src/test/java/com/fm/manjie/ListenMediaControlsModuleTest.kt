/*
 * Drives the module through its package under Robolectric and checks what it posts and sends: the
 * notification's text, buttons and compact view, the media session's metadata and playback state,
 * the events JavaScript receives, and cover downloads. Helpers build each options map for update
 * and return the resolved value. notification() reads the posted notification, session() reads the
 * module's mediaSession field by reflection, and recorded() reaches the RecordingMediaSession
 * shadow that keeps what was last set on that session. Broadcasts and session callbacks run only
 * after the main looper is idled, so deliver and dispatch idle it after each send.
 */
package com.fm.manjie

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Looper

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.sun.net.httpserver.HttpServer

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingMediaSession::class])
class ListenMediaControlsModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  /** The actions that JavaScript received, in order. */
  private val events = mutableListOf<String?>()

  /**
   * Each event's data is cast to WritableMap and only its action string is kept, so tests compare
   * the actions in order and ignore the event name.
   */
  private val reactContext = TestReactContext(app) { _, data -> events += (data as WritableMap).getString("action") }

  /**
   * JUnit builds a new instance for each test, so every test starts with its own context, event
   * list and module.
   */
  private val module = ListenMediaControlsPackage().createNativeModules(reactContext).single() as ListenMediaControlsModule

  /**
   * Granted up front because update without it resolves false and tears down; one test revokes it
   * after a first update to check that path.
   */
  init {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
  }

  /**
   * Sorts each pair by value type: Booleans stay Booleans, every Number becomes a Double (5000
   * goes in as 5000.0), and anything else, null included, is put as a string, so a value of
   * another type throws ClassCastException. Returns what update resolved with, or null if it never
   * resolved.
   */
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

  /**
   * Null when nothing is posted under NOTIFICATION_ID; tests rely on this to see that hide, a
   * swipe or a lost permission removed the notification.
   */
  private fun notification(): Notification? = shadowOf(notificationManager).getNotification(NOTIFICATION_ID)

  private fun Notification.text(key: String): String? = extras.getCharSequence(key)?.toString()

  private fun Notification.buttons(): List<String> = actions.orEmpty().map { it.title.toString() }

  /**
   * These are the indices of the buttons shown in the compact view; either !! fails the test with
   * a NullPointerException when no notification or no such extra exists.
   */
  private fun compactActions(): List<Int> =
    notification()!!.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS)!!.toList()

  /**
   * Reads the module's private mediaSession field by name, so renaming that field breaks these
   * tests; null means the module holds no session.
   */
  private fun session(): MediaSession? = ReflectionHelpers.getField(module, "mediaSession")

  private fun recorded(): RecordingMediaSession = Shadow.extract(session()!!)

  /** Sends the intent as the system would and delivers its broadcast. */
  private fun deliver(intent: PendingIntent) {
    intent.send()
    // Without idling, the broadcast would still be queued on the main looper and the receiver
    // would not have run when the test asserts.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Presses the notification button with this label. */
  private fun press(label: String) = deliver(notification()!!.actions.first { it.title == label }.actionIntent)

  /** Calls one of the session's package-private dispatch methods, as a controller would. */
  private fun dispatch(method: String, vararg args: ClassParameter<*>) {
    val caller = MediaSessionManager.RemoteUserInfo("controller", 1, 1)
    // The caller identity goes first, followed by the method's own arguments, as in
    // dispatchCustomAction(caller, action, extras).
    ReflectionHelpers.callInstanceMethod<Unit>(
      session()!!, method, ClassParameter.from(MediaSessionManager.RemoteUserInfo::class.java, caller), *args,
    )
    // Idling runs whatever the dispatch posted to the main looper before the test reads the
    // events.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Also read by reflection, from the module's private coverExecutor field.
   */
  private fun coverExecutor(): ExecutorService = ReflectionHelpers.getField(module, "coverExecutor")

  /** Waits, at most ten seconds, until the downloads queued so far have run. */
  private fun awaitDownloads() {
    // The empty task finishing shows that earlier downloads are done only if the executor runs its
    // tasks one at a time in order; get throws TimeoutException after ten seconds.
    coverExecutor().submit {}.get(10, TimeUnit.SECONDS)
  }

  /** Serves /cover (a PNG), /missing (the PNG with 404) and /broken (bytes that are no image). */
  private fun serveCovers(block: (baseUrl: String) -> Unit) {
    // Encoded with Bitmap.compress so the bytes decode back to a 4x4 bitmap when the module reads
    // them.
    val png = ByteArrayOutputStream().also {
      Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    // Port 0 makes the system pick a free loopback port, which is read back from server.address to
    // build the base URL; a backlog of 0 means the system default.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      val path = exchange.requestURI.path
      // /missing still sends the PNG bytes, so only the 404 status can make the module refuse it;
      // /broken answers 200 with bytes that do not decode as an image.
      val body = if (path == "/broken") "no image".toByteArray() else png
      exchange.sendResponseHeaders(if (path == "/missing") 404 else 200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    try {
      block("http://127.0.0.1:${server.address.port}")
    } finally {
      // Stopping in finally shuts the server down even when an assertion inside block fails, and 0
      // means it does not wait for open exchanges.
      server.stop(0)
    }
  }

  @Test
  fun packageHandsOnTheNamedModuleThatPosts() {
    val modules = ListenMediaControlsPackage().createNativeModules(reactContext)

    assertEquals(listOf("ListenMediaControls"), modules.map { it.getName() })
    assertEquals(emptyList<Any>(), ListenMediaControlsPackage().createViewManagers(reactContext))
    (modules.single() as ListenMediaControlsModule).update(Arguments.createMap(), ResolvedValue())
    // Even an empty options map posts a notification, and its title falls back to the app's name.
    assertEquals(app.getString(R.string.app_name), notification()!!.text(Notification.EXTRA_TITLE))
  }

  @Test
  fun updatePostsTheNotification() {
    // The padded title is expected back trimmed. With only isPlaying and canSkipNext set, just two
    // buttons appear, in order: the one that sends pause and the one that sends next.
    val resolved = update("title" to " Episode 1 ", "artist" to "Host", "isPlaying" to true, "canSkipNext" to true)

    assertEquals(true, resolved)
    val posted = notification()!!
    assertEquals("Episode 1", posted.text(Notification.EXTRA_TITLE))
    assertEquals("Host", posted.text(Notification.EXTRA_TEXT))
    assertEquals(listOf("暂停", "下一集"), posted.buttons())
    // The notification must carry this session's token in its media-session extra.
    assertEquals(session()!!.sessionToken, posted.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION))
  }

  @Test
  fun updateSetsTheMediaSession() {
    // Fractional millis are truncated: 61000.9 becomes position 61000 and 1800000.7 becomes
    // duration 1800000. The rate 1.5 arrives as playback speed 1.5f.
    update(
      "title" to "T", "artist" to "A", "albumTitle" to "B", "isPlaying" to true, "playbackRate" to 1.5,
      "positionMillis" to 61000.9, "durationMillis" to 1800000.7, "canSkipNext" to true, "canLike" to true,
    )

    val metadata = recorded().lastMetadata!!
    assertEquals("T", metadata.getString(MediaMetadata.METADATA_KEY_TITLE))
    assertEquals("A", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST))
    assertEquals("B", metadata.getString(MediaMetadata.METADATA_KEY_ALBUM))
    assertEquals(1800000L, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION))
    val state = recorded().lastPlaybackState!!
    assertEquals(PlaybackState.STATE_PLAYING, state.state)
    assertEquals(61000L, state.position)
    assertEquals(1.5f, state.playbackSpeed)
    // With canSkipNext as the only skip flag, the actions are play, pause, play-pause and
    // skip-to-next; canLike shows up only as a custom action, never as an action flag.
    assertEquals(
      PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or
        PlaybackState.ACTION_SKIP_TO_NEXT,
      state.actions,
    )
    assertEquals(listOf("点赞"), state.customActions.map { it.name.toString() })
  }

  @Test
  fun withoutPermissionUpdateTearsDownAndResolvesFalse() {
    // A first update made while the permission is granted creates both the notification and the
    // session, so the later nulls show they were removed rather than never made.
    update("title" to "T")
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)

    assertEquals(false, update("title" to "T"))
    assertNull(notification())
    assertNull(session())
  }

  @Test
  fun hideCancelsAndTheNextUpdateBuildsANewSession() {
    update("title" to "T")
    val firstToken = session()!!.sessionToken

    assertEquals(true, ResolvedValue().also { module.hide(it) }.value)
    assertNull(notification())
    update("title" to "T")
    // A different token shows that hide released the old session and the next update built another
    // one.
    assertNotEquals(firstToken, notification()!!.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION))
  }

  @Test
  fun notificationButtonsSendTheirEvents() {
    update("isPlaying" to true, "canSkipPrevious" to true, "canSkipNext" to true, "canLike" to true)
    // Every press goes through the button's PendingIntent and the looper. The labels follow the
    // state, so the second update changes which play and like labels exist.
    listOf("上一集", "暂停", "下一集", "点赞").forEach(::press)
    update("isPlaying" to false, "canLike" to true, "isLiked" to true)
    listOf("播放", "取消点赞").forEach(::press)

    // Both like buttons send like, whether or not isLiked is set; the liked state changes only the
    // label.
    assertEquals(listOf("previous", "pause", "next", "like", "play", "like"), events)
  }

  @Test
  fun swipingAPausedNotificationAwayEndsIt() {
    update("isPlaying" to false)
    // The delete intent is what the system sends when the notification is swiped away; after it,
    // with playback paused, both the notification and the session must be gone.
    deliver(notification()!!.deleteIntent)

    assertNull(notification())
    assertNull(session())
  }

  @Test
  fun sessionControlsSendTheirEvents() {
    update("isLiked" to true, "canLike" to true)
    dispatch("dispatchPlay")
    dispatch("dispatchPause")
    dispatch("dispatchPrevious")
    dispatch("dispatchNext")
    // The like action's string is taken from the recorded state, so the test does not depend on
    // its value.
    val likeAction = recorded().lastPlaybackState!!.customActions.single().action
    dispatch("dispatchCustomAction", ClassParameter.from(String::class.java, likeAction), ClassParameter.from(Bundle::class.java, null))
    // An unknown custom action sends nothing, which is why the expected list ends with a single
    // like.
    dispatch("dispatchCustomAction", ClassParameter.from(String::class.java, "other"), ClassParameter.from(Bundle::class.java, null))

    assertEquals(listOf("play", "pause", "previous", "next", "like"), events)
  }

  @Test
  fun coverBecomesTheLargeIconAndTheSessionArt() = serveCovers { baseUrl ->
    update("coverUrl" to "$baseUrl/cover")
    // The download runs on coverExecutor, so the test waits for it before reading the icon and the
    // art.
    awaitDownloads()

    assertNotNull(notification()!!.getLargeIcon())
    assertNotNull(recorded().lastMetadata!!.getBitmap(MediaMetadata.METADATA_KEY_ART))
  }

  @Test
  fun failedCoversLeaveNone() = serveCovers { baseUrl ->
    for (path in listOf("/missing", "/broken")) {
      update("coverUrl" to baseUrl + path)
      awaitDownloads()

      assertNull(path, notification()!!.getLargeIcon())
      assertNull(path, recorded().lastMetadata!!.getBitmap(MediaMetadata.METADATA_KEY_ART))
    }
  }

  @Test
  fun aCoverForAUrlNoLongerCurrentIsDropped() = serveCovers { baseUrl ->
    val gate = CountDownLatch(1)
    // The gate keeps the executor's first task waiting, so the download for /cover cannot start
    // until the second update has replaced the URL. Once the gate opens, that stale download must
    // not set the icon.
    coverExecutor().execute { gate.await() }
    update("coverUrl" to "$baseUrl/cover")
    update("coverUrl" to "")
    gate.countDown()
    awaitDownloads()

    assertNull(notification()!!.getLargeIcon())
  }

  @Test
  fun hidingWhileACoverArrivesLeavesNoNotificationOrSession() = serveCovers { baseUrl ->
    val hiding = Thread { module.hide(ResolvedValue()) }
    var redrawing: Thread? = null
    val crashes = mutableListOf<Throwable>()
    // Collects exceptions from the executor and hiding threads, which would otherwise be printed
    // without failing the test.
    Thread.setDefaultUncaughtExceptionHandler { _, error -> crashes += error }
    // Once the cover reaches the session, hide runs on another thread, as JavaScript or a swipe would.
    RecordingMediaSession.onMetadata = { metadata ->
      if (metadata?.getBitmap(MediaMetadata.METADATA_KEY_ART) != null) {
        redrawing = Thread.currentThread()
        hiding.start()
        // Waits at most half a second, so the redraw goes on even if hide blocks on the redrawing
        // thread, and the two threads then overlap.
        hiding.join(500)
      }
    }
    try {
      update("coverUrl" to "$baseUrl/cover")
      awaitDownloads()
      hiding.join()
      // A crash is reported only as its thread ends, which may be after the executor moved on.
      coverExecutor().shutdown()
      // redrawing is set only once art reached the session, so !! fails the test if the cover
      // never arrived.
      redrawing!!.join()
    } finally {
      // Both are reset in finally because onMetadata is a static hook shared by every test, and
      // the default handler is process-wide.
      RecordingMediaSession.onMetadata = null
      Thread.setDefaultUncaughtExceptionHandler(null)
    }

    assertEquals(emptyList<Throwable>(), crashes)
    assertNull(notification())
    assertNull(session())
  }

  @Test
  fun invalidateStopsButtonsReachingJavaScript() {
    update("isPlaying" to true)
    // With isPlaying as the only flag, the one button is pause; its intent is kept so it can be
    // sent after invalidate.
    val pause = notification()!!.actions.single().actionIntent
    module.invalidate()
    // A button sent after invalidate must neither reach JavaScript nor bring a notification back.
    deliver(pause)

    assertNull(notification())
    assertEquals(emptyList<String>(), events)
  }

  @Test
  fun notificationTextRules() {
    // A blank title falls back to the app name. With an empty artist, the album becomes the text
    // line and the subtext stays empty.
    update("title" to "  ", "artist" to "", "albumTitle" to "A")
    assertEquals(app.getString(R.string.app_name), notification()!!.text(Notification.EXTRA_TITLE))
    assertEquals("A", notification()!!.text(Notification.EXTRA_TEXT))
    assertNull(notification()!!.text(Notification.EXTRA_SUB_TEXT))

    // A null title also falls back. A present artist is trimmed into the text, and the album moves
    // to the subtext.
    update("title" to null, "artist" to " B ", "albumTitle" to "A")
    assertEquals(app.getString(R.string.app_name), notification()!!.text(Notification.EXTRA_TITLE))
    assertEquals("B", notification()!!.text(Notification.EXTRA_TEXT))
    assertEquals("A", notification()!!.text(Notification.EXTRA_SUB_TEXT))
  }

  @Test
  fun buttonsAndCompactViewFollowTheFlags() {
    // With all four flags there are four buttons, the first three of which are in the compact
    // view, and playing makes the notification ongoing.
    update("isPlaying" to true, "canSkipPrevious" to true, "canSkipNext" to true, "canLike" to true)
    assertEquals(4, notification()!!.actions.size)
    assertEquals(listOf(0, 1, 2), compactActions())
    assertEquals(Notification.FLAG_ONGOING_EVENT, notification()!!.flags and Notification.FLAG_ONGOING_EVENT)

    // Paused with next and like set, the compact view holds indices 0 and 1, which are play and
    // next. The notification is no longer ongoing, so it can be swiped away.
    update("isPlaying" to false, "canSkipNext" to true, "canLike" to true)
    assertEquals(listOf("播放", "下一集", "点赞"), notification()!!.buttons())
    assertEquals(listOf(0, 1), compactActions())
    assertEquals(0, notification()!!.flags and Notification.FLAG_ONGOING_EVENT)

    // Each update replaces every option: canSkipNext and canLike are absent now and count as
    // false, which leaves only previous and play.
    update("canSkipPrevious" to true)
    assertEquals(listOf("上一集", "播放"), notification()!!.buttons())
    assertEquals(listOf(0, 1), compactActions())
  }

  @Test
  fun sessionStateFollowsTheFlags() {
    // Paused means speed 0 even though positionMillis is 5000. Only the skip actions whose flags
    // are set are offered, and isLiked gives the custom action the other of its two labels.
    update("isPlaying" to false, "positionMillis" to 5000, "canSkipPrevious" to true, "canLike" to true, "isLiked" to true)
    val state = recorded().lastPlaybackState!!
    assertEquals(PlaybackState.STATE_PAUSED, state.state)
    assertEquals(0f, state.playbackSpeed)
    assertEquals(PlaybackState.ACTION_SKIP_TO_PREVIOUS, state.actions and PlaybackState.ACTION_SKIP_TO_PREVIOUS)
    assertEquals(0L, state.actions and PlaybackState.ACTION_SKIP_TO_NEXT)
    assertEquals(listOf("取消点赞"), state.customActions.map { it.name.toString() })

    update("canLike" to false)
    // With canLike false, no custom action is left.
    assertEquals(emptyList<Any>(), recorded().lastPlaybackState!!.customActions)
  }

  private companion object {
    /**
     * notification() looks only under this id, so it must match the id the module posts with.
     */
    const val NOTIFICATION_ID = 4301
  }
}
