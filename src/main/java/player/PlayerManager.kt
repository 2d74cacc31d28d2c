/*
 * Wraps one ExoPlayer and sends its events to PlayerListener objects. A Player.Listener registered
 * at construction turns ExoPlayer callbacks into listener calls. While playback runs, a
 * self-rescheduling Runnable on a main-looper Handler reports the position once a second. play
 * loads a PlayQueue's entries and starts them. The listener list is changed under this object's
 * lock and copied before each dispatch.
 */
package player

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import media.PlayingItem
import queue.PlayQueue

class PlayerManager(context: Context) {
    val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).build()
    /**
     * addListener and removeListener change it under synchronized(this), and each dispatch reads a
     * copy taken under the same lock.
     */
    val listeners = mutableListOf<PlayerListener>()
    var currentSource: PlayQueue? = null
    private val handler = Handler(Looper.getMainLooper())

    private val positionTicker = object : Runnable {
        override fun run() {
            each { onPositionChanged(exoPlayer.currentPosition) }
            // It reschedules itself only while playing, so the ticks stop by themselves after a
            // pause.
            if (exoPlayer.isPlaying) handler.postDelayed(this, 1000)
        }
    }

    init {
        exoPlayer.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // A null media item notifies no one.
                mediaItem?.let { each { onMediaItemChanged(PlayingItem(it.mediaId)) } }
            }

            override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
                // Only seeks are reported, as status 1 with the new position in milliseconds.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) each { onProgress(1, newPosition.positionMs) }
            }

            // STATE_IDLE and STATE_ENDED both fall to the else branch and call onIdle.
            override fun onPlaybackStateChanged(playbackState: Int) = each {
                when (playbackState) {
                    Player.STATE_BUFFERING -> onLoading()
                    Player.STATE_READY -> onPlayerReady()
                    else -> onIdle()
                }
            }

            override fun onPlayerError(error: PlaybackException) = each {
                onException(error)
                // The playback error code is passed as errorRes, and a null message becomes an
                // empty string.
                onErrorMessage(error.errorCode, error.message.orEmpty())
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Removing first keeps at most one tick pending, so repeated play events never
                // double the rate.
                handler.removeCallbacks(positionTicker)
                // Runs at once, so one report is sent immediately and then one every second.
                if (isPlaying) positionTicker.run()
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = each { onPlayWhenReadyChanged(exoPlayer.playbackState, playWhenReady) }
            // exoPlayer.duration is C.TIME_UNSET while the duration is unknown.
            override fun onTimelineChanged(timeline: Timeline, reason: Int) = each { onDurationChanged(exoPlayer.duration) }
            override fun onCues(cueGroup: CueGroup) = each { onCues(cueGroup) }
            override fun onTracksChanged(tracks: Tracks) = each { onTracksChanged(tracks) }
            override fun onVideoSizeChanged(videoSize: VideoSize) = each { onVideoSizeChanged(videoSize) }
        })
    }

    fun play(queue: PlayQueue) {
        currentSource = queue
        // Copies the queue's entries at call time; a later assignment to queue.items does not
        // reach the player.
        exoPlayer.setMediaItems(queue.items.map { it.mediaItem })
        exoPlayer.prepare()
        exoPlayer.play()
    }

    fun addListener(listener: PlayerListener) {
        synchronized(this) { listeners += listener }
        // Sends the current item directly, so a new listener does not wait for the next
        // transition.
        exoPlayer.currentMediaItem?.let { listener.onMediaItemChanged(PlayingItem(it.mediaId)) }
    }

    fun removeListener(listener: PlayerListener) = synchronized(this) { listeners -= listener }

    /**
     * Listeners are called outside the lock on a copy, so a callback can add or remove listeners
     * without a ConcurrentModificationException.
     */
    private fun each(call: PlayerListener.() -> Unit) = synchronized(this) { listeners.toList() }.forEach(call)
}
