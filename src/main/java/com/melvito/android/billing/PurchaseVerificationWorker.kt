/*
 * Runs one background pass that recovers pending Play purchases through the app container's
 * billing object and maps the outcome to a WorkManager result, capping retries at 12 attempts.
 */
package com.melvito.android.billing

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.melvito.android.TtmApplication
import com.melvito.android.data.ApiException
import java.util.concurrent.CancellationException

class PurchaseVerificationWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result = try {
        val billing = (applicationContext as TtmApplication).container.billing
        val pending = billing.recoverPending()
        if (pending && runAttemptCount < 12) Result.retry() else Result.success()
    } catch (error: CancellationException) {
        // Rethrown so that cancellation is not turned into a retry.
        throw error
    } catch (error: ApiException) {
        // A 401 or 403 fails at once on any attempt; other API errors retry until runAttemptCount
        // reaches 12.
        if (error.status in listOf(401, 403) || runAttemptCount >= 12) Result.failure()
        else Result.retry()
    } catch (error: Exception) {
        if (runAttemptCount >= 12) Result.failure() else Result.retry()
    }
}
