package kotlinx.coroutines.experimental

import kotlin.coroutines.experimental.Continuation
import kotlin.coroutines.experimental.CoroutineContext
import kotlin.coroutines.experimental.suspendCoroutine

/**
 * Coroutine that is its own completion: the first [resume] or [resumeWithException] settles it,
 * later ones are ignored, and [awaitInternal] returns the value or throws the failure once it is settled.
 * [active] is false for a coroutine created without being started.
 */
abstract class c_2<T>(private val parentContext: CoroutineContext, active: Boolean) : Continuation<T> {
    private val lock = Any()
    private var done = false
    private var state: Any? = null
    private val waiters = ArrayList<Continuation<T>>()

    override val context: CoroutineContext get() = parentContext

    override fun resume(value: T) = settle(value)

    override fun resumeWithException(exception: Throwable) = settle(CompletedExceptionally(exception))

    private fun settle(result: Any?) {
        val waiting = synchronized(lock) {
            if (done) return
            done = true
            state = result
            ArrayList(waiters).also { waiters.clear() }
        }
        waiting.forEach { deliver(it, result) }
    }

    protected suspend fun awaitInternal(): T = suspendCoroutine { continuation ->
        val result = synchronized(lock) {
            if (!done) {
                waiters.add(continuation)
                return@suspendCoroutine
            }
            state
        }
        deliver(continuation, result)
    }

    @Suppress("UNCHECKED_CAST")
    private fun deliver(continuation: Continuation<T>, result: Any?) {
        if (result is CompletedExceptionally) continuation.resumeWithException(result.exception) else continuation.resume(result as T)
    }
}
