package kotlinx.coroutines.experimental

import kotlin.coroutines.experimental.CoroutineContext

/**
 * Coroutine whose [await] suspends until [awaitInternal] yields the result.
 */
private open class am<T>(
        parentContext: CoroutineContext,
        active: Boolean
) : c_2<T>(parentContext, active), al<T> {
    /**
     * Awaiting relies on awaitInternal(), so results and failures follow c_2's rules.
     */
    override suspend fun await(): T {
        return awaitInternal()
    }
}
