/*
 * Mirrors playback state from JavaScript into an Android media notification and a MediaSession,
 * and sends the user's button presses back to JavaScript as events. Each `update` call normalizes
 * the incoming map into a ControlState. It then lazily sets up the broadcast receiver, the
 * notification channel and the session, and redraws both surfaces. Notification buttons fire
 * package-scoped broadcasts that `actionReceiver` turns into events, while system media controls
 * reach the session callback and emit the same event names. Cover art downloads on one background
 * thread and triggers a redraw from `lastState`. That shared state is guarded by the module's
 * monitor, which `update`, `hideInternal` and the cover callback all hold.
 */
package com.fm.manjie

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Bundle

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class ListenMediaControlsModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Snapshot of one `update` call after defaults are applied; it is kept as `lastState` so a late
   * cover can redraw without JavaScript calling again.
   */
  private data class ControlState(
    val title: String,
    val artist: String,
    val albumTitle: String,
    val coverUrl: String,
    val isPlaying: Boolean,
    val positionMillis: Long,
    val durationMillis: Long,
    val playbackRate: Float,
    val canSkipPrevious: Boolean,
    val canSkipNext: Boolean,
    val isLiked: Boolean,
    val canLike: Boolean,
  )

  private val appContext = reactContext.applicationContext
  private val notificationManager =
    appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  /**
   * One thread runs downloads one at a time in submit order; results that arrive stale are dropped
   * by the URL check in `loadCoverAsync`.
   */
  private val coverExecutor = Executors.newSingleThreadExecutor()

  /**
   * Created lazily by `ensureMediaSession`, then released and nulled by `hideInternal`, so the
   * next `update` after a hide builds a fresh session.
   */
  private var mediaSession: MediaSession? = null
  /**
   * Only `invalidate` resets this, so the receiver stays registered across hide and show cycles.
   */
  private var receiverRegistered = false
  /**
   * Null after a hide, which stops a cover that finishes later from bringing the notification
   * back.
   */
  private var lastState: ControlState? = null
  /**
   * URL whose bitmap is current or being fetched. `hideInternal` does not clear this or
   * `coverBitmap`, so showing the same URL again after a hide reuses the bitmap without fetching.
   */
  private var lastCoverUrl: String = ""
  private var coverBitmap: Bitmap? = null

  override fun getName(): String = MODULE_NAME

  @ReactMethod
  fun addListener(@Suppress("UNUSED_PARAMETER") eventName: String) {
    // Required by React Native NativeEventEmitter.
  }

  @ReactMethod
  fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Int) {
    // Required by React Native NativeEventEmitter.
  }

  @ReactMethod
  @Synchronized
  fun update(options: ReadableMap, promise: Promise) {
    // Before Android 13 this check always passes. Without the permission, any existing
    // notification and session are torn down, state is not stored, and JavaScript receives false.
    if (!canPostNotifications()) {
      hideInternal()
      promise.resolve(false)
      return
    }

    val state = readControlState(options)
    // Stored first so a cover download that finishes afterwards redraws with the newest state.
    lastState = state
    ensureReceiverRegistered()
    ensureNotificationChannel()
    ensureMediaSession()

    // Example: "a" then "a" does no refetch. "a" then "" clears the bitmap, and `loadCoverAsync`
    // returns at once on the blank URL, so no art is shown.
    if (state.coverUrl != lastCoverUrl) {
      lastCoverUrl = state.coverUrl
      // Cleared so the previous track's art never appears beside the new title; the draw that
      // follows has no large icon until the download lands.
      coverBitmap = null
      loadCoverAsync(state.coverUrl)
    }

    // The session is updated before the notification because MediaStyle links to the session
    // token.
    updateMediaSession(state)
    showNotification(state)
    // Resolves true as soon as the notification is posted, without waiting for the cover.
    promise.resolve(true)
  }

  @ReactMethod
  fun hide(promise: Promise) {
    hideInternal()
    promise.resolve(true)
  }

  override fun invalidate() {
    // `shutdownNow` interrupts any download in progress; a later `update` that needs a new cover
    // would reach a stopped executor.
    super.invalidate()
    hideInternal()
    coverExecutor.shutdownNow()
    if (receiverRegistered) {
      try {
        appContext.unregisterReceiver(actionReceiver)
      } catch (_: IllegalArgumentException) {
        // Already unregistered.
      }
      receiverRegistered = false
    }
  }

  /**
   * Strings are trimmed, and blank values fall back to the default. Example: a title of "  "
   * becomes the app name.
   */
  private fun readControlState(options: ReadableMap): ControlState = ControlState(
    title = options.getStringOrDefault("title", appContext.getString(R.string.app_name)),
    artist = options.getStringOrDefault("artist", ""),
    albumTitle = options.getStringOrDefault("albumTitle", ""),
    coverUrl = options.getStringOrDefault("coverUrl", ""),
    isPlaying = options.getBooleanOrDefault("isPlaying", false),
    positionMillis = options.getLongOrDefault("positionMillis", 0L),
    durationMillis = options.getLongOrDefault("durationMillis", 0L),
    playbackRate = options.getDoubleOrDefault("playbackRate", 1.0).toFloat(),
    canSkipPrevious = options.getBooleanOrDefault("canSkipPrevious", false),
    canSkipNext = options.getBooleanOrDefault("canSkipNext", false),
    isLiked = options.getBooleanOrDefault("isLiked", false),
    canLike = options.getBooleanOrDefault("canLike", false),
  )

  private fun ensureReceiverRegistered() {
    if (receiverRegistered) {
      return
    }

    // Lists every action `actionIntent` is built with, so each notification button and the dismiss
    // swipe reach `actionReceiver`.
    val filter = IntentFilter().apply {
      addAction(ACTION_PLAY)
      addAction(ACTION_PAUSE)
      addAction(ACTION_PREVIOUS)
      addAction(ACTION_NEXT)
      addAction(ACTION_LIKE_ON)
      addAction(ACTION_LIKE_OFF)
      addAction(ACTION_DISMISS)
    }

    // On Android 13 and later the receiver is registered as not exported; the app's own
    // PendingIntents still deliver to it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      appContext.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      appContext.registerReceiver(actionReceiver, filter)
    }
    receiverRegistered = true
  }

  private val actionReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      // Both like actions emit plain "like", so JavaScript decides the new state from its own
      // `isLiked`. Dismiss is handled natively and sends no event.
      when (intent?.action) {
        ACTION_PLAY -> emitAction("play")
        ACTION_PAUSE -> emitAction("pause")
        ACTION_PREVIOUS -> emitAction("previous")
        ACTION_NEXT -> emitAction("next")
        ACTION_LIKE_ON, ACTION_LIKE_OFF -> emitAction("like")
        ACTION_DISMISS -> hideInternal()
      }
    }
  }

  private fun ensureNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }

    // Returns early for an existing channel, so that channel keeps its current settings and the
    // values below are not reapplied.
    val existingChannel = notificationManager.getNotificationChannel(CHANNEL_ID)
    if (existingChannel != null) {
      return
    }

    // Low importance and a null sound keep updates silent; public visibility shows the controls on
    // the lock screen.
    val channel = NotificationChannel(
      CHANNEL_ID,
      "播放控制",
      NotificationManager.IMPORTANCE_LOW,
    ).apply {
      description = "音频播放控制"
      setShowBadge(false)
      setSound(null, null)
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }

    notificationManager.createNotificationChannel(channel)
  }

  private fun ensureMediaSession(): MediaSession {
    val existingSession = mediaSession
    if (existingSession != null) {
      return existingSession
    }

    val session = MediaSession(appContext, SESSION_TAG).apply {
      setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS or MediaSession.FLAG_HANDLES_MEDIA_BUTTONS)
      setCallback(object : MediaSession.Callback() {
        override fun onPlay() = emitAction("play")
        override fun onPause() = emitAction("pause")
        override fun onSkipToPrevious() = emitAction("previous")
        override fun onSkipToNext() = emitAction("next")
        // The custom action id names the current liked state, and both ids map to the same event.
        override fun onCustomAction(action: String, extras: Bundle?) {
          if (action == CUSTOM_ACTION_LIKE_ON || action == CUSTOM_ACTION_LIKE_OFF) {
            emitAction("like")
          }
        }
      })
      // The session must be active for the system to route media buttons and transport controls to
      // it.
      isActive = true
    }

    mediaSession = session
    return session
  }

  private fun updateMediaSession(state: ControlState) {
    val session = ensureMediaSession()
    val metadata = MediaMetadata.Builder()
      .putString(MediaMetadata.METADATA_KEY_TITLE, state.title)
      .putString(MediaMetadata.METADATA_KEY_ARTIST, state.artist)
      .putString(MediaMetadata.METADATA_KEY_ALBUM, state.albumTitle)
      .putLong(MediaMetadata.METADATA_KEY_DURATION, state.durationMillis)
      .apply {
        // Art is added only once a bitmap has loaded; earlier draws have none, and the loader
        // redraws when it arrives.
        val cover = coverBitmap
        if (cover != null) {
          putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, cover)
          putBitmap(MediaMetadata.METADATA_KEY_ART, cover)
        }
      }
      .build()

    session.setMetadata(metadata)

    // Play and pause are always advertised; skip actions appear only when the state allows them.
    var actions = PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE
    if (state.canSkipPrevious) {
      actions = actions or PlaybackState.ACTION_SKIP_TO_PREVIOUS
    }
    if (state.canSkipNext) {
      actions = actions or PlaybackState.ACTION_SKIP_TO_NEXT
    }

    // The position is a snapshot that the system extrapolates using the speed. Example: 30000 ms
    // at rate 1.5 reads about 33000 ms two seconds later. A speed of 0 while paused freezes the
    // position.
    val playbackState = PlaybackState.Builder()
      .setActions(actions)
      .setState(
        if (state.isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
        state.positionMillis,
        if (state.isPlaying) state.playbackRate else 0f,
      )

    // The id reflects the current state (LIKE_ON when already liked), while the label names the
    // action to take.
    if (state.canLike) {
      playbackState.addCustomAction(
        PlaybackState.CustomAction.Builder(
          if (state.isLiked) CUSTOM_ACTION_LIKE_ON else CUSTOM_ACTION_LIKE_OFF,
          if (state.isLiked) "取消点赞" else "点赞",
          getLikeIconResId(state),
        ).build(),
      )
    }

    session.setPlaybackState(playbackState.build())
  }

  private fun showNotification(state: ControlState) {
    val actions = mutableListOf<Notification.Action>()
    // Indices into `actions` for the compact view; the like button is never added. Example: with
    // no previous, plus next and like, actions are [play, next, like] and the indices are [0, 1].
    val compactActionIndices = mutableListOf<Int>()

    if (state.canSkipPrevious) {
      actions += Notification.Action.Builder(
        android.R.drawable.ic_media_previous,
        "上一集",
        actionIntent(ACTION_PREVIOUS, REQUEST_PREVIOUS),
      ).build()
      compactActionIndices += actions.lastIndex
    }

    actions += Notification.Action.Builder(
      if (state.isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
      if (state.isPlaying) "暂停" else "播放",
      actionIntent(if (state.isPlaying) ACTION_PAUSE else ACTION_PLAY, REQUEST_PLAY_PAUSE),
    ).build()
    compactActionIndices += actions.lastIndex

    if (state.canSkipNext) {
      actions += Notification.Action.Builder(
        android.R.drawable.ic_media_next,
        "下一集",
        actionIntent(ACTION_NEXT, REQUEST_NEXT),
      ).build()
      compactActionIndices += actions.lastIndex
    }

    if (state.canLike) {
      actions += Notification.Action.Builder(
        getLikeIconResId(state),
        if (state.isLiked) "取消点赞" else "点赞",
        actionIntent(if (state.isLiked) ACTION_LIKE_ON else ACTION_LIKE_OFF, REQUEST_LIKE),
      ).build()
    }

    // Android O and later require a channel on the builder; older versions use the deprecated
    // constructor.
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(appContext, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(appContext)
    }

    // The content text falls back from artist to album. The subtext is the album, dropped when it
    // is blank or already stands as the text. Example: artist "" and album "A" gives text "A" and
    // no subtext.
    builder
        .setSmallIcon(R.drawable.ic_media_notification)
        .setContentTitle(state.title)
        .setContentText(state.artist.ifBlank { state.albumTitle })
        .setSubText(if (state.artist.isBlank()) null else state.albumTitle.ifBlank { null })
        .setContentIntent(contentIntent())
        .setDeleteIntent(actionIntent(ACTION_DISMISS, REQUEST_DISMISS))
        .setOnlyAlertOnce(true)
        .setOngoing(state.isPlaying)
        .setShowWhen(false)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setCategory(Notification.CATEGORY_TRANSPORT)
        .setStyle(
          Notification.MediaStyle()
            .setMediaSession(ensureMediaSession().sessionToken)
            .setShowActionsInCompactView(*compactActionIndices.take(3).toIntArray()),
        )

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder.setColorized(false)
    }

    // The large icon is set only when a cover has loaded.
    coverBitmap?.let(builder::setLargeIcon)
    actions.forEach(builder::addAction)

    // The same id is used every time, so each call replaces the notification in place, and
    // `setOnlyAlertOnce` keeps those replacements from alerting.
    notificationManager.notify(NOTIFICATION_ID, builder.build())
  }

  private fun loadCoverAsync(coverUrl: String) {
    // A blank URL means no cover; the bitmap was already cleared in `update`.
    if (coverUrl.isBlank()) {
      return
    }

    coverExecutor.execute {
      val bitmap = fetchBitmap(coverUrl)
      // The redraw holds the same lock as update and hide, so neither runs in the middle of it.
      synchronized(this) {
        // A null bitmap means the fetch failed, so no art is shown. A URL mismatch means a later
        // `update` switched covers during the download. Example: "a" then "b" before "a" finishes;
        // the result for "a" is dropped.
        if (bitmap == null || coverUrl != lastCoverUrl) {
          return@execute
        }

        coverBitmap = bitmap
        // A null `lastState` after a hide prevents the notification from reappearing.
        lastState?.let { state ->
          updateMediaSession(state)
          showNotification(state)
        }
      }
    }
  }

  /**
   * Any failure yields null, including a malformed URL, a timeout after 5 s on connect or read, or
   * an HTTP error status that makes `inputStream` throw. `decodeStream` also returns null for data
   * it cannot decode.
   */
  private fun fetchBitmap(url: String): Bitmap? {
    return try {
      val connection = URL(url).openConnection() as HttpURLConnection
      connection.connectTimeout = 5000
      connection.readTimeout = 5000
      connection.instanceFollowRedirects = true
      connection.inputStream.use { input ->
        BitmapFactory.decodeStream(input)
      }
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Setting the package limits delivery to this app. Each button has its own request code, and
   * FLAG_IMMUTABLE satisfies the mutability flag that newer Android versions require.
   */
  private fun actionIntent(action: String, requestCode: Int): PendingIntent {
    val intent = Intent(action).setPackage(appContext.packageName)
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    return PendingIntent.getBroadcast(appContext, requestCode, intent, flags)
  }

  /**
   * Returns null when the app has no launch activity, in which case tapping the notification body
   * does nothing. The flags reuse a running activity instead of stacking a new one.
   */
  private fun contentIntent(): PendingIntent? {
    val launchIntent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
      ?.apply {
        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
      } ?: return null

    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    return PendingIntent.getActivity(appContext, REQUEST_CONTENT, launchIntent, flags)
  }

  private fun getLikeIconResId(state: ControlState): Int =
    if (state.isLiked) android.R.drawable.checkbox_on_background else android.R.drawable.checkbox_off_background

  /**
   * Before Android 13, posting notifications needs no runtime permission.
   */
  private fun canPostNotifications(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
      appContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
      PackageManager.PERMISSION_GRANTED

  /**
   * Sends `{action: "play" | "pause" | "previous" | "next" | "like"}` under EVENT_NAME.
   */
  private fun emitAction(action: String) {
    val params = Arguments.createMap().apply {
      putString("action", action)
    }

    // Catches the RuntimeException thrown when JavaScript cannot receive the event; it is not
    // retried.
    try {
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_NAME, params)
    } catch (_: RuntimeException) {
      // The event is dropped if it can't be delivered to JS.
    }
  }

  @Synchronized
  private fun hideInternal() {
    // Cancels the notification and releases the session, but keeps the receiver and the cover
    // cache.
    notificationManager.cancel(NOTIFICATION_ID)
    lastState = null
    mediaSession?.isActive = false
    mediaSession?.release()
    mediaSession = null
  }

  private fun ReadableMap.getStringOrDefault(key: String, fallback: String): String =
    if (hasKey(key) && !isNull(key)) {
      getString(key)?.trim().orEmpty().ifBlank { fallback }
    } else {
      fallback
    }

  private fun ReadableMap.getBooleanOrDefault(key: String, fallback: Boolean): Boolean =
    if (hasKey(key) && !isNull(key)) {
      getBoolean(key)
    } else {
      fallback
    }

  private fun ReadableMap.getDoubleOrDefault(key: String, fallback: Double): Double =
    if (hasKey(key) && !isNull(key)) {
      getDouble(key)
    } else {
      fallback
    }

  private fun ReadableMap.getLongOrDefault(key: String, fallback: Long): Long =
    if (hasKey(key) && !isNull(key)) {
      // JavaScript numbers arrive as doubles; `toLong` truncates toward zero, so 1234.9 becomes
      // 1234.
      getDouble(key).toLong()
    } else {
      fallback
    }

  companion object {
    private const val MODULE_NAME = "ListenMediaControls"
    private const val EVENT_NAME = "ListenMediaControlsAction"
    private const val CHANNEL_ID = "listen_media_controls"
    private const val SESSION_TAG = "ListenMediaSession"
    /**
     * Every PendingIntent has a distinct request code; the notification id stays fixed so updates
     * replace the notification.
     */
    private const val NOTIFICATION_ID = 4301
    private const val REQUEST_CONTENT = 43010
    private const val REQUEST_PLAY_PAUSE = 43011
    private const val REQUEST_PREVIOUS = 43012
    private const val REQUEST_NEXT = 43013
    private const val REQUEST_LIKE = 43014
    private const val REQUEST_DISMISS = 43015

    private const val ACTION_PLAY = "com.fm.manjie.media.action.PLAY"
    private const val ACTION_PAUSE = "com.fm.manjie.media.action.PAUSE"
    private const val ACTION_PREVIOUS = "com.fm.manjie.media.action.PREVIOUS"
    private const val ACTION_NEXT = "com.fm.manjie.media.action.NEXT"
    private const val ACTION_LIKE_ON = "com.fm.manjie.media.action.LIKE_ON"
    private const val ACTION_LIKE_OFF = "com.fm.manjie.media.action.LIKE_OFF"
    private const val ACTION_DISMISS = "com.fm.manjie.media.action.DISMISS"

    private const val CUSTOM_ACTION_LIKE_ON = "com.fm.manjie.media.action.LIKE_CUSTOM_ON"
    private const val CUSTOM_ACTION_LIKE_OFF = "com.fm.manjie.media.action.LIKE_CUSTOM_OFF"
  }
}
