package com.ixretra.ble.task

/**
 * A started piece of work that its owner can stop before it completes.
 */
interface CancellableTask {
    /**
     * AsyncOperation returns at once, without waiting for its job to end.
     */
    fun cancel()
}
