package kotlinx.coroutines.experimental

/**
 * A value computed later: [a] suspends until it is there.
 */
interface al<out T> {
    suspend fun a(): T
}
