/*
 * Background job that uploads this device's push token through PushCoordinator.register and turns
 * each failure into a WorkManager result.
 */
package com.melvito.android.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.melvito.android.TtmApplication
import com.melvito.android.data.ApiException
import java.util.concurrent.CancellationException

class DeviceRegistrationWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result = try {
        (applicationContext as TtmApplication).container.push.register()
        Result.success()
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancellation propagates instead of being turned into a result.
        throw cancelled
    } catch (error: ApiException) {
        // Client errors will not succeed on retry; server errors might.
        if (error.status in 400..499) Result.failure() else Result.retry()
    } catch (error: Exception) {
        // runAttemptCount starts at 0, so runs 0 to 4 retry and the sixth run fails.
        if (runAttemptCount < 5) Result.retry() else Result.failure()
    }
}
