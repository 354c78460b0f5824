/*
 * Holds fixed composable lambdas for the news tab, each typed as a LazyItemScope extension and
 * taking no arguments, so each can be passed as the content of a lazy list item.
 */
package org.dorrevel.wallet.ui.news

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.dorrevel.wallet.ui.LoadingBlock
import org.dorrevel.wallet.ui.Notice

// Fixed list items shown by the news tab.
object NewsTabComposables {
    val header: @Composable LazyItemScope.() -> Unit = { Text("News", style = MaterialTheme.typography.headlineMedium) }

    val loading: @Composable LazyItemScope.() -> Unit = { LoadingBlock() }

    val unavailableNotice: @Composable LazyItemScope.() -> Unit = {
        Notice("Announcements are unavailable right now. Pull down to retry, or check the official channels below.")
    }

    /**
     * The text says the list shows announcements downloaded earlier, so this notice fits only
     * where cached items follow it.
     */
    val offlineNotice: @Composable LazyItemScope.() -> Unit = { Notice("Offline — showing the last announcements downloaded.") }

    val emptyText: @Composable LazyItemScope.() -> Unit = { Text("No announcements yet.") }
}
