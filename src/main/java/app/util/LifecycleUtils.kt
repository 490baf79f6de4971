package app.util

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs block each time the activity reaches STARTED and cancels it on stop; suspends until the
 * activity is destroyed.
 */
suspend fun AppCompatActivity.collectWhenStarted(
    block: suspend CoroutineScope.() -> Unit
) = repeatOnLifecycle(Lifecycle.State.STARTED, block)

/** Launches [block] in the activity's scope, run while the activity is started. */
fun AppCompatActivity.launchOnLifecycle(block: suspend CoroutineScope.() -> Unit) =
    lifecycleScope.launch { collectWhenStarted(block) }
