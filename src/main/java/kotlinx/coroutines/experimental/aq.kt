package kotlinx.coroutines.experimental

/**
 * Thrown when running a dispatched task fails unexpectedly.
 */
class aq(message: String, cause: Throwable) : RuntimeException(message, cause)
