package kotlinx.coroutines.experimental

/**
 * Resume modes of dispatched tasks.
 */
object bt {
    /**
     * Any other mode skips the cancellation check.
     */
    const val CANCELLABLE = 1

    /** Whether a task resumed in [mode] must first check its job for cancellation. */
    fun isCancellableMode(mode: Int): Boolean = mode == CANCELLABLE
}
