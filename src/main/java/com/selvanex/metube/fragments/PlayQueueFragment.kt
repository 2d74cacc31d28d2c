/*
 * Bottom sheet listing the player's current play queue, marking the playing entry and letting a
 * tap move playback to another entry. It listens to the PlayerManager only between onResume and
 * onPause. When the player's current source is a PlayQueue, onMediaItemChanged switches
 * observation to that queue, reloads its items and updates selection, title, position text and
 * scroll. As a PlayQueueListener it also receives showQueue with fresh items. A tap maps the entry
 * to its index in queue.items and seeks the ExoPlayer there.
 */
package com.selvanex.metube.fragments

import adapters.ItemListAdapter
import adapters.ListItem

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageButton
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import base.BottomSheetFragment

import databinding.FragmentPlayQueueFooterBinding

import media.PlayingItem

import models.DisplayStyle
import models.ItemClickListener
import models.QueueEntry
import models.VideoBinder
import models.VideoInfo

import org.koin.android.ext.android.inject

import player.PlayerListener
import player.PlayerManager

import queue.PlayQueue
import queue.PlayQueueListener

class PlayQueueFragment : BottomSheetFragment(), PlayerListener, ItemClickListener<QueueEntry>, PlayQueueListener {
    /**
     * Holds selectedPosition, the row of the playing entry, which onMediaItemChanged updates and
     * showQueue reads.
     */
    private val selection = VideoBinder(DisplayStyle.LIST, this, null)
    private val adapter = ItemListAdapter(itemClickListener = this)
    private lateinit var binding: FragmentPlayQueueFooterBinding
    /**
     * The queue being observed; it stays null until a media item change arrives from a PlayQueue
     * source, and taps are ignored until then.
     */
    private var queue: PlayQueue? = null

    private val playerProvider by inject<PlayerManager>()

    /**
     * These getters read binding, so they are valid only after onCreateView has inflated it.
     */
    override val rootView: View get() = binding.root
    override val closeButton: AppCompatImageButton get() = binding.close
    override val bottomSheet: View get() = binding.bottomSheet
    override val recyclerView: RecyclerView get() = binding.recyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        adapter.binders.register(VideoInfo::class.java, selection)
        binding = FragmentPlayQueueFooterBinding.inflate(inflater)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        // Binding and adapter are set up before the base call, so the view getters are ready if
        // the base class reads them there.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        adapter.clear()
        // Stops the observed queue from calling showQueue on a destroyed fragment.
        queue?.removeFromObserver(this)
    }

    override fun onResume() {
        super.onResume()
        playerProvider.addListener(this)
    }

    override fun onPause() {
        super.onPause()
        playerProvider.removeListener(this)
    }

    override fun showQueue(queue: PlayQueue, sourceItems: List<ListItem>) {
        adapter.update(sourceItems)
        adapter.notifyDataSetChanged()
        // The position text uses the last selected position rather than one recomputed from
        // sourceItems.
        binding.time.text = queue.positionText(selection.selectedPosition)
    }

    override fun onItemClick(item: QueueEntry) {
        val queue = queue ?: return
        // The index in queue.items is used as the player's media item index, so the queue order
        // must match the player's playlist.
        val selectedIndex = queue.items.indexOf(item)
        if (playerProvider.exoPlayer.currentMediaItemIndex == selectedIndex) return
        // Every registered player listener is told that loading started before the seek; the list
        // is read while holding the manager's lock.
        synchronized(playerProvider) {
            for (listener in playerProvider.listeners) {
                listener.onLoading()
            }
        }
        // C.TIME_UNSET seeks to the default start position of the chosen item instead of a fixed
        // time.
        playerProvider.exoPlayer.seekTo(selectedIndex, C.TIME_UNSET)
        // an idle player (state 1) has to be prepared again
        if (playerProvider.exoPlayer.playbackState == Player.STATE_IDLE) {
            playerProvider.exoPlayer.prepare()
        }
    }

    /**
     * Of the player callbacks, only onMediaItemChanged does anything here.
     */
    override fun onCues(cues: CueGroup) {}
    override fun onIdle() {}
    override fun onLoading() {}
    override fun onPlayerReady() {}
    override fun onException(e: Exception) {}
    override fun onErrorMessage(errorRes: Int, message: String) {}
    override fun onProgress(status: Int, position: Long) {}
    override fun onPlayWhenReadyChanged(state: Int, playWhenReady: Boolean) {}


    override fun onTracksChanged(tracks: Tracks) {}
    override fun onVideoSizeChanged(videoSize: VideoSize) {}

    override fun onPositionChanged(position: Long) {}

    override fun onDurationChanged(duration: Long) {}

    override fun onMediaItemChanged(current: PlayingItem) {
        val queue = playerProvider.currentSource
        if (queue is PlayQueue) {
            // When the source is still the same queue, resubscribing and reloading are skipped and
            // only the selection and texts are refreshed.
            val unchanged = this.queue == queue
            if (!unchanged) {
                this.queue?.removeFromObserver(this)
                queue.addIntoObserver(this)
                this.queue = queue

                // Cached rows from the previous queue are dropped before the new queue's items are
                // loaded.
                adapter.clearCache()
                adapter.update(queue.items)
            }

            // For example, if the playing id is third in the queue, position is 2: row 2 is
            // selected, its position text is shown and the list scrolls to it.
            val position = queue.positionOf(current.id)
            selection.selectedPosition = position
            binding.title.text = queue.title
            binding.time.text = queue.positionText(position)
            binding.recyclerView.scrollToPosition(position)
            // A full refresh rebinds both the old and the new selected rows.
            adapter.notifyDataSetChanged()
        }
    }
}
