package kotlinx.coroutines.experimental

/**
 * A value computed later: [await] suspends until it is there.
 */
interface al<out T> {
    /**
     * Suspends the caller instead of blocking a thread.
     */
    suspend fun await(): T
}
