package kotlinx.coroutines.experimental

import kotlin.coroutines.experimental.CoroutineContext

/**
 * The job of a coroutine, found in its context under this interface's key.
 */
interface bg : CoroutineContext.Element {
    companion object Key : CoroutineContext.Key<bg>

    /** Whether the job is still active. */
    fun g(): Boolean

    /** The cause the job was cancelled with. */
    fun i(): Throwable
}
