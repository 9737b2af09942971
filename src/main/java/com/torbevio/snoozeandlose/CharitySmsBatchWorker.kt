/*
 * Runs one SMS batch as WorkManager work: it reads the batch id from input key "id" and reports
 * failure when the id is absent or the batch throws.
 */
package com.torbevio.snoozeandlose

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

class CharitySmsBatchWorker(
    context: Context,
    parameters: WorkerParameters
) : Worker(context, parameters) {
    override fun doWork(): Result {
        val batchId = inputData.getString("id") ?: return Result.failure()
        return try {
            // The lambda reads isStopped each time it is called, so it returns the worker's
            // current stop state.
            CharitySms.runBatch(applicationContext, batchId) { isStopped }
            Result.success()
        } catch (error: Exception) {
            Log.e("CharitySms", "SMS batch stopped", error)
            Result.failure()
        }
    }
}
