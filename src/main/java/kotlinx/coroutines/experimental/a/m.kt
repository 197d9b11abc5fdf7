package kotlinx.coroutines.experimental.a

import kotlin.coroutines.experimental.CoroutineContext

/**
 * The coroutine context the current thread runs: [updateThreadContext] installs a context and
 * returns the one it replaced, which [restoreThreadContext] puts back.
 */
object m {
    private val current = ThreadLocal<CoroutineContext?>()

    fun updateThreadContext(context: CoroutineContext): Any? {
        // The replaced context, which may be null, is returned as the token restoreThreadContext
        // takes.
        val old = current.get()
        current.set(context)
        return old
    }

    fun restoreThreadContext(context: CoroutineContext, oldValue: Any?) {
        // oldValue must be what updateThreadContext returned on this same thread.
        current.set(oldValue as CoroutineContext?)
    }
}
