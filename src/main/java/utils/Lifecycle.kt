/*
 * Runs a block each time the owner reaches STARTED or RESUMED and cancels it when the owner falls
 * below that state. The outer coroutine lives in lifecycleScope and ends when the owner is
 * destroyed.
 */
package utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun repeatOn(state: Lifecycle.State, owner: LifecycleOwner, block: suspend CoroutineScope.() -> Unit) =
    owner.lifecycleScope.launch { owner.repeatOnLifecycle(state, block) }

fun repeatOnResumed(owner: LifecycleOwner, block: suspend CoroutineScope.() -> Unit) = repeatOn(Lifecycle.State.RESUMED, owner, block)

fun repeatOnStarted(owner: LifecycleOwner, block: suspend CoroutineScope.() -> Unit) = repeatOn(Lifecycle.State.STARTED, owner, block)
