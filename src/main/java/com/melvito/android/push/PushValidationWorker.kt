/*
 * Runs the job queued by PushCoordinator.enqueue: it rebuilds a string map from the input data and
 * passes it to handle, which re-validates it.
 */
package com.melvito.android.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.melvito.android.TtmApplication
import com.melvito.android.data.ApiException
import java.util.concurrent.CancellationException

class PushValidationWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result = try {
        // Entries whose value is not a String are skipped.
        val data = inputData.keyValueMap
            .mapNotNull { (key, value) -> (value as? String)?.let { key to it } }
            .toMap()
        (applicationContext as TtmApplication).container.push.handle(data)
        Result.success()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: ApiException) {
        // A rejected push is dropped rather than retried.
        if (error.status in 400..499) Result.success() else Result.retry()
    } catch (error: Exception) {
        // runAttemptCount starts at 0, so runs 0 to 2 retry and the fourth run fails.
        if (runAttemptCount < 3) Result.retry() else Result.failure()
    }
}
