package org.dorrevel.wallet

import android.app.Application
import android.content.Context
import org.dorrevel.wallet.data.PriceSnapshotWorker

/**
 * Application entry point. Owns the [AppContainer] so screens can find their
 * dependencies via `Context.container`.
 */
open class PdfWalletApp : Application() {
    /**
     * Set once in onCreate, before any activity starts; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // Schedule background price snapshots; re-registered on each launch.
        PriceSnapshotWorker.schedule(this)
    }
}

/** The [AppContainer] backing the running app. */
val Context.container: AppContainer
    get() = (applicationContext as PdfWalletApp).container
