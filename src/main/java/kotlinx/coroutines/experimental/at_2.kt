package kotlinx.coroutines.experimental

import kotlinx.coroutines.experimental.a.m
import kotlin.coroutines.experimental.Continuation

/**
 * Runnable task that resumes a dispatched continuation with a previously taken state.
 */
internal interface at_2<in T> : Runnable {
    /**
     * Unchecked cast, so a wrong state type fails where the value is used, not here.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getSuccessfulResult(state: Any?): T = state as T

    /**
     * Returns the cause if the state is exceptional, else null.
     */
    fun getExceptionalResult(state: Any?): Throwable? = (state as? CompletedExceptionally)?.exception

    fun takeState(): Any?

    val delegate: Continuation<T>

    val resumeMode: Int

    /**
     * Resumes the delegate continuation with the state taken by [takeState], or with an exception
     * if the job was cancelled or the state is exceptional. Unexpected failures are rethrown wrapped in [aq].
     */
    override fun run() {
        try {
            val delegate = delegate as ar<T>
            val continuation = delegate.continuation
            val context = continuation.context
            // Cancellation is checked only for modes that bt.isCancellableMode accepts; other modes
            // resume regardless of the job.
            val job = if (bt.isCancellableMode(resumeMode)) context[Job] else null
            val state = takeState() // NOTE: Must take state in any case, even if cancelled
            // Saved value is restored in finally, so it comes back even if resuming throws.
            val oldValue = m.updateThreadContext(context)
            try {
                if (job != null && !job.isActive) {
                    // cancelled job -- continuation behaves "as if" it was cancelled by exception
                    continuation.resumeWithException(job.getCancellationException())
                } else {
                    val exception = getExceptionalResult(state)
                    if (exception == null) {
                        continuation.resume(getSuccessfulResult<T>(state))
                    } else {
                        // completed exceptionally -- continuation behaves as if resumed with exception
                        continuation.resumeWithException(exception)
                    }
                }
            } finally {
                m.restoreThreadContext(context, oldValue)
            }
        } catch (ex: Throwable) {
            // Any failure, including one thrown by the resumed code, is rethrown wrapped with this
            // task's description.
            throw aq("Unexpected exception running " + this, ex)
        }
    }
}
