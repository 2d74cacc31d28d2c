/*
 * On creation the activity records itself in App.activity, starts playing the queue from
 * Site.playQueue, and wires buttons that open sheet fragments in the sheet container and a side
 * chat in the side container. Each sheet is created on its first tap and is then found again by
 * its tag. Later taps hide the other sheets and show the cached one.
 */
package com.selvanex.metube

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.App
import com.selvanex.metube.fragments.ChatFragment
import com.selvanex.metube.fragments.CommentFragment
import com.selvanex.metube.fragments.PlayQueueFragment
import com.selvanex.metube.fragments.SideChatFragment
import com.selvanex.metube.fragments.VideoDescriptionFragment
import org.koin.android.ext.android.get
import player.PlayerManager
import site.Site
import java.lang.ref.WeakReference

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        App.activity = WeakReference(this)
        get<PlayerManager>().play(Site.playQueue())
        openSheet(R.id.open_description) { VideoDescriptionFragment() }
        openSheet(R.id.open_queue) { PlayQueueFragment() }
        openSheet(R.id.open_comments) { CommentFragment() }
        openSheet(R.id.open_chat) { ChatFragment() }
        requireViewById<View>(R.id.open_side_chat).setOnClickListener {
            // Each tap adds a new SideChatFragment on the back stack, so Back removes the latest
            // one.
            supportFragmentManager.beginTransaction().add(R.id.side, SideChatFragment(), "side_chat").addToBackStack(null).commit()
        }
    }

    private fun openSheet(button: Int, create: () -> Fragment) = requireViewById<View>(button).setOnClickListener {
        // The button's resource id is also the fragment tag, so each button maps to one sheet
        // instance.
        val tag = button.toString()
        supportFragmentManager.beginTransaction().apply {
            // Everything in the sheet container is hidden first, so only the chosen sheet is
            // visible after the commit.
            supportFragmentManager.fragments.filter { it.id == R.id.sheet }.forEach { hide(it) }
            supportFragmentManager.findFragmentByTag(tag)?.let { show(it) } ?: add(R.id.sheet, create(), tag)
        }.commit()
    }
}
