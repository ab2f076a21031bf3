/*
 * Ties coroutine work to an Android LifecycleOwner. The flow helpers start work in the owner's
 * lifecycleScope once it is resumed, and observe and observeErrors expose them to Java.
 * postDelayed builds a fresh main-thread scope for each call, launches the delayed block there and
 * passes the scope to handleLifecycle, which cancels it on the owner's first stop or destroy. A
 * block still waiting by then never runs.
 */
@file:JvmName("AsyncMethodsKt")

package chat.anti.helpers

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

fun LifecycleOwner.collectFlowWhenResumed(flow: Flow<*>, collect: (Any?) -> Unit) {
    lifecycleScope.launchWhenResumed {
        flow.collect { collect(it) }
    }
}

/**
 * Java's form of launchFlowWhenResumed: runs the flow while the owner is resumed.
 */
fun observe(owner: LifecycleOwner, flow: Flow<*>) {
    owner.launchFlowWhenResumed(flow)
}

/**
 * Java's form of collectFlowWhenResumed for an error flow: each error is handed to onError.
 */
fun observeErrors(owner: LifecycleOwner, errors: Flow<Throwable>, onError: (Throwable) -> Unit) {
    owner.collectFlowWhenResumed(errors) { onError(it as Throwable) }
}

/**
 * The SupervisorJob keeps one failing child from cancelling the scope or its siblings.
 */
fun createScope(): CoroutineScope =
    CoroutineScope(Dispatchers.Main + SupervisorJob() + CoroutineName("AsyncMethodsKt"))

fun LifecycleOwner.handleLifecycle(scope: CoroutineScope) {
    lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> {
                    // Cancelling the job also cancels coroutines launched in the scope, such as a
                    // pending postDelayed block. Removing the observer straight after makes each
                    // registration act only once.
                    scope.coroutineContext.cancel()
                    lifecycle.removeObserver(this)
                }
                else -> Unit
            }
        }
    })
}

fun LifecycleOwner.launchFlowWhenResumed(flow: Flow<*>) {
    lifecycleScope.launchWhenResumed { flow.launchIn(this) }
}

fun LifecycleOwner.postDelayed(delayMillis: Long, block: () -> Unit) {
    val scope = createScope()
    scope.apply {
        if (!isActive) coroutineContext[Job]?.start()
        launch(CoroutineName("AsyncMethodsKt|postDelayed")) {
            delay(delayMillis)
            block()
        }
    }
    handleLifecycle(scope)
}

private suspend fun CoroutineScope.repeatUntilCancelled(
        startDelay: Long?,
        block: () -> Unit,
        interval: Long,
    ) {
    // A null startDelay runs the block at once. After that it repeats every interval until the
    // scope is cancelled.
    startDelay?.let { delay(it) }
    while (isActive) {
        block()
        delay(interval)
    }
}
