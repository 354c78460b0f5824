// Stand-in for what the Android host does at process start, which Robolectric leaves out: it runs
// the manifest's androidx.startup provider (WorkManager's initializer) and gives the phone its
// keystore, then starts the app as usual. Robolectric uses it for the manifest's PdfWalletApp.
package org.dorrevel.wallet

import android.os.Build
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import stubs.PhoneKeyStore

class TestPdfWalletApp : PdfWalletApp() {
    override fun onCreate() {
        // The zygote has android.os.Build loaded before any app thread runs; under Robolectric,
        // its first load must be on the main thread.
        check(Build.VERSION.SDK_INT > 0)
        PhoneKeyStore.install()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        super.onCreate()
    }
}
