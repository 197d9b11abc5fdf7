package kotlinx.coroutines.experimental

import kotlin.coroutines.experimental.Continuation

/**
 * A continuation handed to a dispatcher; [b_4] is the continuation that runs once dispatched.
 */
class ar<T>(val b_4: Continuation<T>) : Continuation<T> by b_4
