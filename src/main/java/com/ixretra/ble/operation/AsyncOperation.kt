package com.ixretra.ble.operation

import android.util.Log
import com.ixretra.ble.task.CancellableTask
import kotlinx.coroutines.experimental.Job

/**
 * A named coroutine job that can be cancelled through [CancellableTask].
 */
class AsyncOperation(private val name: String) : CancellableTask {
    /**
     * Null until setJob, which the extension functions call right after launching.
     */
    private var job: Job? = null

    fun setJob(job: Job) {
        this.job = job
    }

    override fun cancel() {
        Log.d("AsyncOperation", "cancel $name")
        // Before setJob there is no job, so cancel only logs.
        job?.cancel()
    }
}
