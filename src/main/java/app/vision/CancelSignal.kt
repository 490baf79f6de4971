/*
 * The flag is read when the task reaches the wrapped executor, so work queued before cancelling is
 * dropped too.
 */
package app.vision

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs work on [executor] until [cancelled] is set; from then on the work is dropped.
 */
class CancelSignal(private val executor: Executor) : Executor {
    val cancelled = AtomicBoolean(false)

    override fun execute(command: Runnable) {
        executor.execute {
            if (!cancelled.get()) command.run()
        }
    }
}
