/*
 * Records a price snapshot on a recurring background schedule: schedule registers one named
 * periodic request, and WorkManager later calls doWork, which reaches the app container through
 * the application context.
 */
package org.dorrevel.wallet.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import org.dorrevel.wallet.PdfWalletApp

/**
 * Periodically snapshots the token price. Runs every 30 minutes with a network
 * requirement; failures are retried.
 */
class PriceSnapshotWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Any exception from snapshotNow becomes Result.retry, so WorkManager reruns the attempt with
     * backoff rather than failing it. The cast sits outside runCatching.
     */
    override suspend fun doWork(): Result {
        val app = applicationContext as PdfWalletApp
        return runCatching { app.container.priceHistory.snapshotNow() }
            .fold(onSuccess = { Result.success() }, onFailure = { Result.retry() })
    }

    companion object {
        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(PriceSnapshotWorker::class.java, 30, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            // KEEP with a fixed name means repeated schedule calls leave an already enqueued
            // request and its period untouched.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "price_snapshot",
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
