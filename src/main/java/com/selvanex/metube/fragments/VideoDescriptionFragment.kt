/*
 * Shows the description of the item the player is currently playing, as a list inside a bottom
 * sheet. The fragment registers as a player listener when its view is created and unregisters when
 * the view is destroyed. On each media item change it clears the list and starts a new job that
 * feeds the item's content into the adapter, cancelling any earlier job. Every other player
 * callback does nothing.
 */
package com.selvanex.metube.fragments

import adapters.ItemListAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BottomSheetFragment
import com.selvanex.metube.R
import coroutine.launchMain
import databinding.BottomSheetFooterBinding
import kotlinx.coroutines.Job
import media.PlayingItem
import models.DescriptionBinder
import models.DescriptionItem
import org.koin.android.ext.android.get
import player.PlayerListener
import player.PlayerManager

class VideoDescriptionFragment : BottomSheetFragment(), PlayerListener {

    /**
     * PlayerManager is resolved from Koin on first access only; SYNCHRONIZED makes concurrent
     * first accesses share one resolution.
     */
    private val playerLazy: Lazy<PlayerManager> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        get<PlayerManager>()
    }
    private lateinit var binding: BottomSheetFooterBinding
    /**
     * Keeps the running collection so a later item change or view destruction can cancel it.
     */
    private var collectJob: Job? = null
    private val adapter = ItemListAdapter().apply {
        binders.register(DescriptionItem::class.java, DescriptionBinder(3))
    }

    override val bottomSheet: View
        get() = binding.bottomSheet
    override val rootView: View
        get() = binding.root
    override val closeButton: AppCompatImageButton get() = binding.close
    override val recyclerView: RecyclerView get() = binding.recyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Assigned before the overridden view properties can be read, since reading a lateinit
        // before assignment throws.
        binding = BottomSheetFooterBinding.inflate(inflater)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        // Paired with removeListener in onDestroyView, so callbacks stop once the view is gone.
        playerLazy.value.addListener(this)
        binding.description.text = resources.getString(R.string.description)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        // Stops the collection so it no longer writes into the adapter after the view is
        // destroyed.
        collectJob?.cancel()
        collectJob = null
        playerLazy.value.removeListener(this)
        super.onDestroyView()
    }

    override fun onMediaItemChanged(current: PlayingItem) {
        // Clearing and cancelling first keeps rows of the previous item from mixing with the new
        // one.
        adapter.clear()
        collectJob?.cancel()
        // Feeds the items of the new list into the adapter
        collectJob = launchMain {
            current.collectInto(adapter)
        }
    }

    /**
     * Left empty because this sheet only reacts to media item changes.
     */
    override fun onIdle() {}
    override fun onLoading() {}
    override fun onCues(cues: CueGroup) {}
    override fun onProgress(status: Int, position: Long) {}
    override fun onPlayerReady() {}
    override fun onPositionChanged(positionMs: Long) {}
    override fun onDurationChanged(duration: Long) {}
    override fun onTracksChanged(tracks: Tracks) {}
    override fun onVideoSizeChanged(videoSize: VideoSize) {}
    override fun onException(exception: Exception) {}
    override fun onPlayWhenReadyChanged(state: Int, playWhenReady: Boolean) {}
    override fun onErrorMessage(code: Int, message: String) {}
}
