/*
 * Robolectric tests that drive MainActivity through its buttons and dialogs, then check the
 * description, queue, comment and chat lists against sample data. Each test builds a fresh
 * activity and acts through tap, which clicks and then advances the main looper. Lists are checked
 * through waitFor because some content arrives asynchronously. signIn and send fill the single
 * text field of the latest AlertDialog. After each test the player is released and Koin is
 * stopped.
 */
package com.selvanex.metube

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.descendants
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.selvanex.metube.fragments.CommentFragment
import dialogs.ChatMessageDialog
import dialogs.LoginDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import player.PlayerManager
import ui.CommentInputDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    /**
     * Looked up from Koin on every access, so it refers to the player of the current test's
     * container.
     */
    private val player get() = GlobalContext.get().get<PlayerManager>().exoPlayer
    /**
     * The one visible fragment of the activity. single throws if none or several are visible, so a
     * stray open sheet fails the test.
     */
    private val sheet get() = activity.supportFragmentManager.fragments.single { it.isVisible }

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() {
        // Releasing the player and stopping Koin means nothing registered during this test carries
        // into the next one.
        player.release()
        stopKoin()
    }

    private fun view(id: Int, root: View = activity.window.decorView): View = root.requireViewById(id)

    private fun text(id: Int) = (view(id) as TextView).text.toString()

    private fun rows(id: Int, root: View = activity.window.decorView) =
        (view(id, root) as RecyclerView).children.mapNotNull { (it as? TextView)?.text?.toString() }.toList()

    private fun tap(view: View) {
        view.performClick()
        // Advancing the main looper by 20 ms of simulated time runs the click's posted work and
        // any delayed messages now due, before the caller checks the UI.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /**
     * Polls up to 300 times. Each round idles the looper through a tap on the decor view, then
     * sleeps 10 ms of real time so background work can finish, which is roughly three seconds at
     * most. On timeout, the final assertEquals reports the last actual value.
     */
    private fun waitFor(expected: Any, actual: () -> Any) {
        repeat(300) {
            tap(activity.window.decorView)
            if (actual() == expected) return
            Thread.sleep(10)
        }
        assertEquals(expected, actual())
    }

    private fun send(text: String) {
        // Takes the newest dialog, which must be an AlertDialog with exactly one EditText anywhere
        // in its views. It types the text there and presses the positive button.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (dialog.window!!.decorView as ViewGroup).descendants.filterIsInstance<EditText>().single().setText(text)
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
    }

    private fun tapFooterFor(dialog: Class<out Fragment>) {
        tap(view(R.id.footer))
        // The footer must have opened the given dialog as the last child fragment of the visible
        // sheet, not of the activity.
        assertTrue(dialog.isInstance(sheet.childFragmentManager.fragments.lastOrNull()))
    }

    private fun signIn() {
        tap(view(R.id.footer))
        // While signed out, the footer opens LoginDialog on the activity instead. The name sent
        // becomes the author shown on later posts, as in "Ana:".
        assertTrue(activity.supportFragmentManager.fragments.last() is LoginDialog)
        send("Ana")
    }

    private fun seek(index: Int, position: Long) {
        // Moves to the start of the item at index and lets the looper process the transition. The
        // second seek then lands within that item, so position counts from the start of the new
        // video.
        player.seekTo(index, 0)
        tap(activity.window.decorView)
        player.seekTo(position)
    }

    @Test
    fun descriptionFollowsThePlayingVideo() {
        tap(view(R.id.open_description))
        assertEquals("Description", text(R.id.description))
        waitFor(listOf("Three hours on Lake Inari before sunrise.", "Music: Aino Kallio")) { rows(R.id.recycler_view) }
        // seekTo(1, 0) switches to the second queue entry, and the open description must refill
        // with that video's lines.
        player.seekTo(1, 0)
        waitFor(listOf("Building a snow shelter in -30.", "Gear list in the pinned comment.")) { rows(R.id.recycler_view) }
    }

    @Test
    fun queueEntryTapMovesThePlayerOnce() {
        tap(view(R.id.open_queue))
        assertEquals("Northern lakes", text(R.id.title))
        waitFor(listOf("▶ Paddling at dawn", "Winter camp", "Ice fishing")) { rows(R.id.recycler_view) }
        assertEquals("1 / 3", text(R.id.time))
        // Tapping the same entry twice must leave index 1 both times, which shows the tap selects
        // that entry rather than stepping forward.
        repeat(2) {
            tap((view(R.id.recycler_view) as RecyclerView).getChildAt(1))
            assertEquals(1, player.currentMediaItemIndex)
            assertEquals(listOf("Paddling at dawn", "▶ Winter camp", "Ice fishing"), rows(R.id.recycler_view))
            assertEquals("2 / 3", text(R.id.time))
        }
    }

    @Test
    fun commentsListThreadsAndPostOnlySignedIn() {
        tap(view(R.id.open_comments))
        waitFor("Mira: That mist at 2:10!") { rows(R.id.recycler_view).first() }
        assertEquals("2", text(R.id.count))
        signIn()
        tapFooterFor(CommentInputDialog::class.java)
        send("First!")
        waitFor("Ana: First!") { rows(R.id.recycler_view).first() }
    }

    @Test
    fun threadTapShowsRepliesAndAppendsAPostedOne() {
        tap(view(R.id.open_comments))
        val thread = "Mira: That mist at 2:10!"
        waitFor(true) { thread in rows(R.id.recycler_view) }
        // Taps the child at the thread's position among the text rows, which opens the replies
        // fragment tagged comment_reply.
        tap((view(R.id.recycler_view) as RecyclerView).getChildAt(rows(R.id.recycler_view).indexOf(thread)))
        val replies = (sheet as CommentFragment).childFragmentManager.findFragmentByTag("comment_reply")!!.requireView()
        // The reply list starts with the thread itself, followed by its replies. A posted reply is
        // then expected last, whereas new threads in the previous test appear first.
        waitFor(listOf(thread, "Jon: Same spot every spring.")) { rows(R.id.recycler_view, replies) }
        signIn()
        tapFooterFor(CommentInputDialog::class.java)
        send("Agreed")
        waitFor("Ana: Agreed") { rows(R.id.recycler_view, replies).last() }
    }

    @Test
    fun chatShowsLiveMessagesAndFollowsReplaySeeks() {
        tap(view(R.id.open_chat))
        waitFor(listOf("Mira: So calm", "Jon: Morning all")) { rows(R.id.recycler_view) }
        signIn()
        tapFooterFor(ChatMessageDialog::class.java)
        send("Hello")
        waitFor("Ana: Hello") { rows(R.id.recycler_view).first() }
        // Seeking to 60000 ms into the second video must swap the chat to that replay's messages.
        seek(1, 60000)
        waitFor(listOf("Tove: Look at the stars", "Leo: Starting soon")) { rows(R.id.recycler_view) }
    }

    @Test
    fun closedChatToastsItsStatusInsteadOfTheInput() {
        tap(view(R.id.open_chat))
        signIn()
        // The third video's chat carries a status, so the footer shows it as a toast and adds no
        // input fragment to the sheet.
        seek(2, 0)
        tap(view(R.id.footer))
        assertEquals("Chat is disabled for this video.", ShadowToast.getTextOfLatestToast())
        assertTrue(sheet.childFragmentManager.fragments.isEmpty())
    }

    @Test
    fun sideChatShowsTitleMessagesAndReplaySeeks() {
        tap(view(R.id.open_side_chat))
        waitFor("Live chat") { text(R.id.title) }
        waitFor(listOf("Mira: So calm", "Jon: Morning all")) { rows(R.id.list) }
        // At 120000 ms three messages are expected, where the chat test saw two at 60000 ms, so
        // the replay list depends on the seek position.
        seek(1, 120000)
        waitFor(listOf("Jon: Goodnight", "Tove: Look at the stars", "Leo: Starting soon")) { rows(R.id.list) }
    }

    @Test
    fun signInShowsTheAccountAndOpensTheInput() {
        tap(view(R.id.open_chat))
        // account stays hidden until a sign-in completes.
        assertEquals(View.GONE, view(R.id.account).visibility)
        signIn()
        assertEquals(View.VISIBLE, view(R.id.account).visibility)
        tapFooterFor(ChatMessageDialog::class.java)
    }
}
