/*
 * Draws the home of a set-up wallet. A bottom bar switches among the Wallet, Market, News and
 * Settings tabs, and the Wallet and Market tabs render from one WalletState collected from the
 * view model. The dependency container comes from the current context. The view model is created
 * per wallet address, and refresh and chart-range changes go back to it through
 * WalletRefreshAction and setRange. Navigation to send, receive, swap, history and logout is left
 * to the caller's callbacks. Values that have not loaded yet show as an ellipsis, not as zero.
 */
package org.dorrevel.wallet.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.dorrevel.wallet.chain.Address
import org.dorrevel.wallet.chain.Units
import org.dorrevel.wallet.config.TokenConfig
import org.dorrevel.wallet.container
import org.dorrevel.wallet.data.ChartRange
import org.dorrevel.wallet.theme.Mono
import org.dorrevel.wallet.ui.Card
import org.dorrevel.wallet.ui.LabelValue
import org.dorrevel.wallet.ui.Notice
import org.dorrevel.wallet.ui.PrimaryButton
import org.dorrevel.wallet.ui.SecondaryButton
import org.dorrevel.wallet.ui.news.NewsTab
import org.dorrevel.wallet.ui.settings.SettingsTab

/**
 * Home of a set-up wallet: the four [Tab]s under a bottom bar, all reading one
 * [WalletViewModel].
 */
@Composable
fun MainScreen(
    onSend: () -> Unit,
    onReceive: () -> Unit,
    onSwap: () -> Unit,
    onHistory: () -> Unit,
    onLogout: () -> Unit,
) {
    // The same container supplies the wallet address, the token configuration and the view model's
    // dependencies.
    val c = LocalContext.current.container
    // Keyed by address, so a wallet set up after a removal gets a model of its own.
    val vm = viewModel(key = c.wallet.address) { WalletViewModel(c) }
    // collectAsState recomposes on every new WalletState, and both data tabs read the same
    // snapshot.
    val state by vm.state.collectAsState()
    // rememberSaveable keeps the chosen tab across configuration changes and restored processes.
    // The screen starts on Wallet.
    var tab by rememberSaveable { mutableStateOf(Tab.WALLET) }

    Scaffold(
        bottomBar = {
            NavigationBar {
                // Tab.entries sets the bar's order, so reordering the enum reorders the bar.
                Tab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = { tab = t },
                        icon = { Icon(t.icon, null) },
                        label = { Text(t.label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // Only the selected tab is composed. Switching away drops the other tab's scroll
            // position, since each TabColumn remembers its own scroll state.
            when (tab) {
                Tab.WALLET -> WalletTab(state, c.chain.token, WalletRefreshAction(vm), onSend, onReceive, onSwap, onHistory)
                Tab.MARKET -> MarketTab(state, c.chain.token, vm::setRange)
                Tab.NEWS -> NewsTab()
                // Settings gets onLogout as its onWiped callback.
                Tab.SETTINGS -> SettingsTab(onWiped = onLogout)
            }
        }
    }
}

/**
 * The 20 dp padding is applied inside the scroll, so the headline scrolls away together with the
 * content.
 */
@Composable
private fun TabColumn(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineMedium)
        content()
    }
}

/** US$ with cents. */
private fun usd(value: BigDecimal) = "$" + Units.formatDecimal(value, 2)

@Composable
private fun WalletTab(
    state: WalletState,
    token: TokenConfig,
    onRefresh: () -> Unit,
    onSend: () -> Unit,
    onReceive: () -> Unit,
    onSwap: () -> Unit,
    onHistory: () -> Unit,
) = TabColumn("Wallet") {
    Card {
        Text("Your address", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(Address.short(state.address), style = Mono)
    }
    Card {
        // An unread balance shows as "…" rather than zero.
        LabelValue(token.symbol, state.token?.let { Units.format(it, state.decimals) } ?: "…", emphasize = true)
        // The USD line has an empty label, so it reads as a second line under the balance. It is
        // left out entirely, not shown as an ellipsis, until tokenUsd is known.
        state.tokenUsd?.let { LabelValue("", usd(it)) }
        // BNB amounts are always formatted with 18 decimals, while the token uses state.decimals.
        LabelValue("BNB", state.bnb?.let { Units.format(it, 18) } ?: "…", emphasize = true)
        state.bnbUsd?.let { LabelValue("", usd(it)) }
    }
    // The error shows alongside the last known balances instead of replacing them; MainTabsTest
    // checks this after a failed refresh.
    state.error?.let { Notice(it, destructive = true) }
    // Disabling the button while refreshing means a second refresh cannot start before the first
    // one ends.
    SecondaryButton(if (state.refreshing) "Refreshing…" else "Refresh", onRefresh, enabled = !state.refreshing)
    PrimaryButton("Send", onSend)
    PrimaryButton("Receive", onReceive)
    SecondaryButton("Swap", onSwap)
    SecondaryButton("History", onHistory)
}

@Composable
private fun MarketTab(state: WalletState, token: TokenConfig, onRange: (ChartRange) -> Unit) = TabColumn("Market") {
    val pool = state.pool
    Card {
        // Each row falls back to an ellipsis on its own, but all three read the same pool
        // snapshot, so they fill in together.
        LabelValue("Price (USD)", pool?.let { "$" + Units.formatPrice(it.priceUsd) } ?: "…", emphasize = true)
        LabelValue("Price (BNB)", pool?.let { Units.formatPrice(it.priceBnb) + " BNB" } ?: "…")
        LabelValue("Pool liquidity", pool?.let { usd(it.liquidityUsd) } ?: "…")
    }
    Card {
        Text("Liquidity lock", style = MaterialTheme.typography.titleMedium)
        val lock = state.lock
        // The configuration is checked before the loaded lock, so a token with no pinkLockId shows
        // a fixed line instead of an ellipsis.
        when {
            token.pinkLockId == null -> Text("No liquidity lock is configured for ${token.symbol}.")
            lock == null -> Text("…")
            else -> {
                // The locked amount is LP tokens, which have 18 decimals.
                LabelValue("Locked", Units.format(lock.amount, 18) + " LP")
                // The times 1000 turns unlockDate into the milliseconds that Date takes: for
                // example, 1,900,000,000 becomes 1,900,000,000,000. The date pattern follows the
                // device locale.
                LabelValue("Unlocks", SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(lock.unlockDate * 1000)))
            }
        }
    }
    Card {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one chip per ChartRange, and the chip equal to state.range is selected.
            // Tapping a chip calls onRange, which is vm::setRange.
            ChartRange.entries.forEach { r ->
                FilterChip(selected = state.range == r, onClick = { onRange(r) }, label = { Text(r.label) })
            }
        }
        PriceChart(state.points, 180.dp)
    }
}
