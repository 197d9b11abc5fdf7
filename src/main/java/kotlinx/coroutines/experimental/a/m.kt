package kotlinx.coroutines.experimental.a

import kotlin.coroutines.experimental.CoroutineContext

/**
 * The coroutine context the current thread runs: [a] with one argument installs a context and
 * returns the one it replaced, which [a] with two arguments puts back.
 */
object m {
    private val current = ThreadLocal<CoroutineContext?>()

    fun a(context: CoroutineContext): Any? {
        val old = current.get()
        current.set(context)
        return old
    }

    fun a(context: CoroutineContext, oldValue: Any?) {
        current.set(oldValue as CoroutineContext?)
    }
}
