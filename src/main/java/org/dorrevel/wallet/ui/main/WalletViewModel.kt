/*
 * Holds the wallet screen's state in a single StateFlow and fills it from chain and price-history
 * reads. refresh runs once on creation and again whenever it is called. It reads the balances,
 * pool snapshot and lock concurrently, loads the chart points meanwhile, then merges everything in
 * one state update. setRange switches the chart range at once and reloads only the points.
 */
package org.dorrevel.wallet.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.dorrevel.wallet.AppContainer
import org.dorrevel.wallet.data.ChartRange
import org.dorrevel.wallet.ui.userMessage

class WalletViewModel(private val c: AppContainer) : ViewModel() {

    private val _state = MutableStateFlow(WalletState(address = c.wallet.address ?: "", decimals = c.chain.token.decimals))
    val state: StateFlow<WalletState> = _state

    init {
        refresh()
    }

    fun refresh() {
        // Drops calls while a refresh is running. The flag is set before launching, so a second
        // call made right away already sees it.
        if (_state.value.refreshing) return
        _state.update { it.copy(refreshing = true, error = null) }
        viewModelScope.launch {
            val addr = _state.value.address
            // Fire all the independent reads in parallel.
            val bnb = async { runCatching { c.chain.bnbBalance(addr) } }
            val token = async { runCatching { c.chain.tokenBalance(addr) } }
            val pool = async { runCatching { c.priceHistory.snapshotNow() } }
            val lock = async { runCatching { c.chain.lpLock() } }
            // Runs directly in this coroutine, so it overlaps with the four async reads and
            // finishes before the merge.
            val points = runCatching { c.priceHistory.points(_state.value.range) }

            // Only the balance and pool reads feed the error message.
            val results = listOf(bnb.await(), token.await(), pool.await())
            // If token and pool both fail, the token error is the one shown. Lock and points
            // failures are never reported.
            _state.update { s ->
                // Failed reads keep the previous values.
                s.copy(
                    bnb = bnb.await().getOrNull() ?: s.bnb,
                    token = token.await().getOrNull() ?: s.token,
                    pool = pool.await().getOrNull() ?: s.pool,
                    lock = lock.await().getOrNull() ?: s.lock,
                    points = points.getOrNull() ?: s.points,
                    refreshing = false,
                    error = results.firstNotNullOfOrNull { r -> r.exceptionOrNull() }?.userMessage(),
                )
            }
        }
    }

    fun setRange(range: ChartRange) {
        _state.update { it.copy(range = range) }
        viewModelScope.launch {
            // A failure keeps the old points and sets no error, though the range has already
            // changed.
            runCatching { c.priceHistory.points(range) }.onSuccess { pts ->
                _state.update { it.copy(points = pts) }
            }
        }
    }
}
