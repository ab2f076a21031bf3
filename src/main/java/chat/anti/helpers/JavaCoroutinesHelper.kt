/*
 * Gives Java callers a coroutine scope made from a dispatcher (Default unless one is passed), a
 * SupervisorJob and a handler that logs uncaught exceptions. Because of the supervisor, one
 * failing child neither cancels its siblings nor brings down the scope. When registered as a
 * lifecycle observer, it cancels the job on ON_DESTROY, so delayed blocks that have not run yet
 * are dropped.
 */
package chat.anti.helpers

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class JavaCoroutinesHelper @JvmOverloads constructor(
    dispatcher: CoroutineDispatcher = Dispatchers.Default
): LifecycleEventObserver {
    val scope: CoroutineScope
    private val exceptionHandler = CoroutineExceptionHandler { _, t -> Log.e("CoroutinesHelper", "Caught exception in coroutine", t)}
    private val supervisorJob = SupervisorJob()

    init {
        val dispatcher = dispatcher + supervisorJob + exceptionHandler
        scope = CoroutineScope(dispatcher)
    }

    fun cancelScope() {
        // A cancelled SupervisorJob stays cancelled, so coroutines launched on scope after this
        // never run.
        supervisorJob.cancel()
    }

    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        if(event == Lifecycle.Event.ON_DESTROY) {
            cancelScope()
        }
    }

    fun runOnMainDispatcherWithDelay(timeMs: Long, block: () -> Unit) {

        scope.launch(Dispatchers.Main) {
            delay(timeMs)
            block()
        }
    }
}
