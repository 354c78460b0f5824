/*
 * Defines four navigation tabs, each pairing a display label with a filled Material icon; the
 * entries keep their declared order.
 */
package org.dorrevel.wallet.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class Tab(val label: String, val icon: ImageVector) {
    WALLET("Wallet", Icons.Filled.Home),
    MARKET("Market", Icons.Filled.Star),
    NEWS("News", Icons.Filled.Notifications),
    SETTINGS("Settings", Icons.Filled.Settings),
}
