/*
 * The callbacks that PlayerManager sends to every registered listener for each player event. Every
 * member is abstract, so an implementer must define all of them.
 */
package player

import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import media.PlayingItem

interface PlayerListener {
    fun onCues(cues: CueGroup)
    fun onIdle()
    fun onLoading()
    fun onPlayerReady()
    fun onException(e: Exception)
    fun onErrorMessage(errorRes: Int, message: String)
    fun onProgress(status: Int, position: Long)
    fun onPlayWhenReadyChanged(state: Int, playWhenReady: Boolean)
    fun onTracksChanged(tracks: Tracks)
    fun onVideoSizeChanged(videoSize: VideoSize)
    fun onPositionChanged(position: Long)
    fun onDurationChanged(duration: Long)
    fun onMediaItemChanged(current: PlayingItem)
}
