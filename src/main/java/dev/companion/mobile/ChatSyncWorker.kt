/*
 * Background work that runs one sync pass, and succeeds at once when the device is not paired.
 */
package dev.companion.mobile

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class ChatSyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as CompanionApp).repository
        if (!repository.settings.paired) {
            return Result.success()
        }
        return try {
            repository.syncOnce()
            Result.success()
        } catch (failure: ApiFailure) {
            // 401 and 403 end the work without a retry; any other API status, like any other
            // exception, asks WorkManager to retry later.
            if (failure.status == 401 || failure.status == 403) Result.failure() else Result.retry()
        } catch (failure: Exception) {
            Result.retry()
        }
    }
}
