/*
 * Exposes the view model's refresh as a plain no-argument function value.
 */
package org.dorrevel.wallet.ui.main

internal class WalletRefreshAction(
    private val viewModel: WalletViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
