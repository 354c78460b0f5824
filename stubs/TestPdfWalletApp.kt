// Stand-in for what the Android host does at process start, which Robolectric leaves out: it starts
// without the last test's WorkManager, runs the manifest's androidx.startup provider (WorkManager's
// initializer) and gives the phone its keystore, then starts the app as usual. Robolectric uses it
// for the manifest's PdfWalletApp.
package org.dorrevel.wallet

import android.os.Build
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import stubs.PhoneKeyStore

/**
 * Each start installs an empty keystore, so keys from an earlier start are gone, where a phone's
 * keystore keeps them across process restarts.
 */
class TestPdfWalletApp : PdfWalletApp() {
    override fun onCreate() {
        // The zygote has android.os.Build loaded before any app thread runs; under Robolectric,
        // its first load must be on the main thread.
        check(Build.VERSION.SDK_INT > 0)
        PhoneKeyStore.install()
        // A new process has no WorkManager and no start-up initializers run yet; under Robolectric
        // the last test's stay in static fields, so they are cleared first.
        for ((type, field) in listOf(
            WorkManagerImpl::class.java to "sDelegatedInstance",
            WorkManagerImpl::class.java to "sDefaultInstance",
            AppInitializer::class.java to "sInstance",
        )) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        super.onCreate()
    }
}
