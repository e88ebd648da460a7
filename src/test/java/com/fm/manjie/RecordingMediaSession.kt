/*
 * Replaces MediaSession's setMetadata and setPlaybackState under Robolectric so that each call
 * stores its argument, null included, where tests can read it through Shadow.extract.
 */
package com.fm.manjie

import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSession

/**
 * Keeps what the module last set on its media session, which Robolectric's MediaController doesn't
 * show.
 */
@Implements(MediaSession::class)
class RecordingMediaSession : ShadowMediaSession() {
  var lastMetadata: MediaMetadata? = null
  var lastPlaybackState: PlaybackState? = null

  @Implementation
  fun setMetadata(metadata: MediaMetadata?) {
    lastMetadata = metadata
    // The hook runs after lastMetadata is stored and on the caller's thread, so it already sees
    // the new metadata and can act in the middle of the module's update.
    onMetadata?.invoke(metadata)
  }

  @Implementation
  fun setPlaybackState(state: PlaybackState?) {
    lastPlaybackState = state
  }

  companion object {
    /** Runs on the thread that sets metadata, so a test can act while the module redraws. */
    var onMetadata: ((MediaMetadata?) -> Unit)? = null
  }
}
