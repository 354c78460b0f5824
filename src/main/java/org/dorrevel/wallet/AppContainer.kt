/*
 * Builds each shared service once, in declaration order: the config loads first, the chain service
 * wraps an RPC client over the configured URLs, and later services receive the chain, vault and
 * local store created above them.
 */
package org.dorrevel.wallet

import android.content.Context
import org.dorrevel.wallet.chain.RpcClient
import org.dorrevel.wallet.config.AppConfig
import org.dorrevel.wallet.data.ChainService
import org.dorrevel.wallet.data.LocalTxStore
import org.dorrevel.wallet.data.NewsRepository
import org.dorrevel.wallet.data.PriceHistory
import org.dorrevel.wallet.data.TxHistory
import org.dorrevel.wallet.wallet.KeyVault
import org.dorrevel.wallet.wallet.WalletService

/**
 * Minimal manual service locator. Constructed once by [PdfWalletApp] and
 * accessed via `Context.container`.
 */
class AppContainer(context: Context) {
    val config = AppConfig.load(context)
    val chain = ChainService(config, RpcClient(config.rpcUrls))
    val vault = KeyVault(context)
    val localTxs = LocalTxStore(context)
    /**
     * TxHistory and WalletService get this same LocalTxStore instance, not separate copies.
     */
    val txHistory = TxHistory(chain, localTxs)
    val priceHistory = PriceHistory(context, chain)
    val news = NewsRepository(context, config.newsFeedUrl)
    val wallet = WalletService(chain, vault, localTxs)

}
