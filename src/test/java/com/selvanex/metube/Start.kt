/*
 * Prints a snapshot of the app at launch. A Robolectric test builds MainActivity, prints the title
 * of the playing queue entry, and writes the view tree one line per view. Each level is indented
 * two more spaces, and any TextView text is appended to its line.
 */
package com.selvanex.metube

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import player.PlayerManager
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun show() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val player = GlobalContext.get().get<PlayerManager>()
        // currentSource must be set once setup returns, or the !! throws. The player's current
        // item index selects the entry in its items.
        println("Playing: " + player.currentSource!!.items[player.exoPlayer.currentMediaItemIndex].title)
        print(activity.window.decorView, "")
    }

    private fun print(view: View, indent: String) {
        println(indent + view.javaClass.simpleName + " " + ((view as? TextView)?.text ?: ""))
        (view as? ViewGroup)?.children?.forEach { print(it, "$indent  ") }
    }
}

/**
 * Runs Start through JUnitCore so it can be launched as a plain program. It prints each failure
 * trace and exits with 1 if the test failed, 0 otherwise.
 */
fun main() {
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
