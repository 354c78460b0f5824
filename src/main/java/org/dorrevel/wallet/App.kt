/*
 * Builds the top of the composition: PDFWalletTheme supplies the colours and type that the shared
 * components read from MaterialTheme, and MainNavigation chooses the screen inside it.
 */
package org.dorrevel.wallet

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.dorrevel.wallet.theme.PDFWalletTheme

/** The app's content: the brand theme over the navigation root. */
@Composable
fun App() {
    PDFWalletTheme {
        // The surface paints the theme's background behind every screen.
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Navigation sits inside the Surface, so every screen inherits its background and
            // content colour.
            MainNavigation()
        }
    }
}
