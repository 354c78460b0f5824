package org.dorrevel.wallet.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable content of the Settings tab's remove-wallet confirmation dialog.
 */
internal object ComposableSingletonsSettingsTab {
    /** Confirm button label, drawn in the error color. */
    val removeLabel: @Composable RowScope.() -> Unit = {
        Text("Remove", color = MaterialTheme.colorScheme.error)
    }

    /** Dismiss button label. */
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /** Dialog title. */
    val removeTitle: @Composable () -> Unit = {
        Text("Remove wallet?")
    }
}
