package kotlinx.coroutines.experimental

import kotlin.coroutines.experimental.Continuation

/**
 * A continuation handed to a dispatcher; [continuation] is the continuation that runs once
 * dispatched.
 */
class ar<T>(val continuation: Continuation<T>) : Continuation<T> by continuation
