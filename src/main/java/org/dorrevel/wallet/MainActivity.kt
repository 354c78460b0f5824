/*
 * Activity that hosts the Compose UI, rendering App as its whole content.
 */
package org.dorrevel.wallet

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enabled before setContent so the composed content draws behind the system bars.
        enableEdgeToEdge()
        setContent { App() }
    }
}
