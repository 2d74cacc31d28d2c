/*
 * Stores the application context in a static and starts Koin with singletons for the player,
 * account, replay state and chat view model. The module is skipped if Koin is already running.
 */
package app

import android.app.Application
import android.content.Context
import androidx.fragment.app.FragmentActivity
import auth.AccountRepository
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.dsl.module
import player.PlayerManager
import viewmodels.ChatStateViewModel
import viewmodels.ReplayState
import java.lang.ref.WeakReference

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
        if (GlobalContext.getOrNull() == null) startKoin {
            androidContext(this@App)
            modules(module {
                single { PlayerManager(androidContext()) }
                single { AccountRepository() }
                single { ReplayState() }
                // Both get() calls are resolved from this module by parameter type:
                // AccountRepository, then ReplayState.
                single { ChatStateViewModel(get(), get()) }
            })
        }
    }

    companion object {
        private lateinit var context: Context
        /**
         * Held weakly so a destroyed activity can be collected; get() may then return null.
         */
        var activity = WeakReference<FragmentActivity>(null)

        fun getContext(): Context = context
    }
}
