/*
 * Shorthands that launch a coroutine in the owner's lifecycleScope on the main, IO or default
 * dispatcher. The coroutine is cancelled when the owner is destroyed, and the returned Job allows
 * an earlier cancel.
 */
package coroutine

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun LifecycleOwner.launchOn(dispatcher: CoroutineDispatcher, block: suspend CoroutineScope.() -> Unit) =
    lifecycleScope.launch(dispatcher, block = block)

fun LifecycleOwner.launchMain(block: suspend CoroutineScope.() -> Unit) = launchOn(Dispatchers.Main, block)

fun LifecycleOwner.launchIo(block: suspend CoroutineScope.() -> Unit) = launchOn(Dispatchers.IO, block)

fun LifecycleOwner.launchDefault(block: suspend CoroutineScope.() -> Unit) = launchOn(Dispatchers.Default, block)
