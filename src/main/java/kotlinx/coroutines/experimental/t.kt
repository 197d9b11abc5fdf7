package kotlinx.coroutines.experimental

/**
 * The state of a coroutine that completed with the exception [a].
 */
open class t(@JvmField val a: Throwable)
