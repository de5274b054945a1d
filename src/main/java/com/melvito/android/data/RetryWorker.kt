/*
 * Background job that, when a token is stored, resends pending messages and then runs discovery
 * with default filters. A 401 or 403 response fails the work, while other API errors and I/O
 * errors ask for a retry.
 */
package com.melvito.android.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.melvito.android.TtmApplication
import com.melvito.android.domain.ProfileFilters
import java.io.IOException

class RetryWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val container = (applicationContext as TtmApplication).container
        // With no token there is nothing to send, so the job reports success instead of retrying.
        if (container.credentials.readToken() == null) return Result.success()
        return try {
            container.repository.retryPendingMessages()
            container.repository.discover(ProfileFilters())
            Result.success()
        } catch (error: ApiException) {
            // Authorization failures are permanent; anything else is worth another attempt.
            if (error.status in listOf(401, 403)) {
                Result.failure()
            } else {
                Result.retry()
            }
        } catch (_: IOException) {
            Result.retry()
        }
    }
}
