// Stand-in for what the Android host does at process start, which Robolectric leaves out: it runs
// the manifest's androidx.startup provider (WorkManager's initializer) and gives the phone its
// keystore, then starts the app as usual. Robolectric uses it for the manifest's PdfWalletApp.
package org.dorrevel.wallet

import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import stubs.PhoneKeyStore

class TestPdfWalletApp : PdfWalletApp() {
    override fun onCreate() {
        PhoneKeyStore.install()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        super.onCreate()
    }
}
