package com.selvanex.metube.fragments

import a7.DescriptionItem
import a7.ViewTypeFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvanex.metube.R
import f7.PlayerListener
import f7.PlayerManager
import h7.ItemList
import kotlinx.coroutines.Job
import m1.Tracks
import m1.VideoSize
import m6.BottomSheetFooterBinding
import o1.CueGroup
import p6.launchIn
import q6.BaseFragment
import u6.DescriptionAdapter

class VideoDescriptionFragment : BaseFragment(), PlayerListener {

    private val playerLazy: Lazy<PlayerManager> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        PlayerManager.getInstanceOrNull()!!
    }
    private lateinit var binding: BottomSheetFooterBinding
    private var collectJob: Job? = null
    private val adapter = DescriptionAdapter().apply {
        addInfoItemFactory(DescriptionItem::class.java, ViewTypeFactory(3))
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
        binding = BottomSheetFooterBinding.inflate(inflater)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        playerLazy.value.addListener(this)
        val description = resources.getString(R.string.description)
        binding.description.text = description
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        collectJob?.cancel()
        collectJob = null
        playerLazy.value.removeListener(this)
        super.onDestroyView()
    }

    override fun collectItems(infoList: ItemList?) {
        adapter.clear()
        collectJob?.cancel()
        // Feeds the items of the new list into the adapter
        collectJob = launchIn {
            infoList?.collectInto(adapter)
        }
    }

    override fun onStopped() {}
    override fun onLoadingStarted() {}
    override fun onCues(cues: CueGroup) {}
    override fun onProgressChanged(index: Int, currentTime: Long) {}
    override fun onRenderedFirstFrame() {}
    override fun onPositionChanged(positionMs: Long) {}
    override fun onBufferedPositionChanged(bufferedPositionMs: Long) {}
    override fun onTracksChanged(tracks: Tracks) {}
    override fun onVideoSizeChanged(videoSize: VideoSize) {}
    override fun onPlaybackFailed(exception: Exception?) {}
    override fun onPlayerStateChanged(state: Int, playWhenReady: Boolean) {}
    override fun onErrorOccurred(code: Int, message: String) {}
}
