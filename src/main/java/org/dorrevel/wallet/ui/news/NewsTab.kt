/*
 * Shows the news tab: it fetches announcements through c.news.load() into a Load state and renders
 * a list whose body depends on that state, followed by a fixed footer of channel links. A
 * pull-to-refresh gesture bumps a counter, and that counter is the key of the LaunchedEffect, so
 * each pull reruns the fetch. The effect writes the result back into load, and recomposition then
 * redraws the list from the new value.
 */
package org.dorrevel.wallet.ui.news

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.dorrevel.wallet.container
import org.dorrevel.wallet.data.NewsRepository
import org.dorrevel.wallet.ui.Card
import org.dorrevel.wallet.ui.EmptyState
import org.dorrevel.wallet.ui.Load
import org.dorrevel.wallet.ui.LoadingBlock
import org.dorrevel.wallet.ui.Notice
import org.dorrevel.wallet.ui.PdfWalletSymbols
import org.dorrevel.wallet.ui.openUrl
import org.dorrevel.wallet.ui.userMessage

@Composable
fun NewsTab() {
    val context = LocalContext.current
    // The container supplies both the news source used by the effect and the configured channel
    // links used by the footer.
    val c = context.container
    // Starts as Loading, so the first frame shows the loading block before the effect has run.
    val load = remember { mutableStateOf<Load<NewsRepository.Result>>(Load.Loading) }
    // Stays 0 for the initial fetch and goes up by one on each pull.
    val reload = remember { mutableIntStateOf(0) }

    // Keyed on the reload counter, so each pull cancels any running fetch and starts a new one.
    // load goes back to Loading first, so a pull shows the refresh indicator until the result.
    LaunchedEffect(reload.intValue) {
        load.value = Load.Loading
        // Anything thrown by load() becomes Failed with its userMessage() text, so a failed fetch
        // shows the error notice instead of crashing the screen.
        load.value = runCatching { c.news.load() }.fold(
            onSuccess = { Load.Ready(it) },
            onFailure = { Load.Failed(it.userMessage()) },
        )
    }

    // The spinner is only shown for pulls, not the first load. On first open, reload is 0, so this
    // is false and only the in-list LoadingBlock shows. After one pull, reload is 1 and load is
    // Loading, so it is true.
    val refreshing = load.value is Load.Loading && reload.intValue > 0

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { reload.intValue += 1 },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                Text("News", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            }

            // The Loading and Failed branches each add exactly one item. The Ready branch can add
            // several.
            when (val s = load.value) {
                Load.Loading -> item { LoadingBlock("Fetching announcements…") }
                is Load.Failed -> item { Notice("Couldn't load announcements. Pull down to retry.", destructive = true) }
                is Load.Ready -> {
                    // When the result came from cache, this notice sits above the announcements.
                    if (s.value.fromCache) item { Notice("Showing cached announcements.") }
                    // For an empty list, the items call below adds nothing, so this empty-state
                    // card is the only body item.
                    if (s.value.items.isEmpty()) item { EmptyState(PdfWalletSymbols.News, "No announcements", "Check back soon — updates from the project appear here.") }
                    // Keying by id keeps each row's identity across reloads. LazyColumn needs
                    // these keys to be unique, or it throws.
                    items(s.value.items, key = { it.id }) { ann ->
                        Card {
                            Text(ann.date, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                            Text(ann.title, style = MaterialTheme.typography.titleMedium)
                            Text(ann.body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                            // The link is optional, so "Read more" appears only when it is
                            // non-null.
                            ann.link?.let { link ->
                                Text(
                                    "Read more ›",
                                    color = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.clickable { openUrl(context, link) },
                                )
                            }
                        }
                    }
                }
            }

            // Always-on footer with the official channels.
            item {
                // This footer comes after every branch, so it shows while loading, on failure and
                // on success.
                Card {
                    Text("Official channels", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Announcements only ever come from these. Nobody from the project will DM you first or ask for your recovery phrase.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                        // Three fixed label/URL pairs come from config. Each label opens its URL
                        // through openUrl.
                        listOf(
                            "Website" to c.config.links.website,
                            "Telegram" to c.config.links.telegram,
                            "Facebook" to c.config.links.facebook,
                        ).forEach { (label, url) ->
                            Text(label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge,
                                modifier = Modifier.clickable { openUrl(context, url) })
                        }
                    }
                }
            }
        }
    }
}
