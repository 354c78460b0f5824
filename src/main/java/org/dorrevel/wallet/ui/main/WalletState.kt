package org.dorrevel.wallet.ui.main

import java.math.BigDecimal
import java.math.BigInteger
import org.dorrevel.wallet.chain.PinkLock
import org.dorrevel.wallet.data.ChartRange
import org.dorrevel.wallet.data.PoolSnapshot
import org.dorrevel.wallet.data.PricePoint

/** Balances, pool, lock and chart data for one wallet, plus the refresh and error state the UI needs. */
data class WalletState(
    val address: String = "",
    val decimals: Int = 18,
    val bnb: BigInteger? = null,
    val token: BigInteger? = null,
    val pool: PoolSnapshot? = null,
    val lock: PinkLock.Lock? = null,
    val range: ChartRange = ChartRange.DAY,
    val points: List<PricePoint> = emptyList(),
    val refreshing: Boolean = false,
    val error: String? = null,
) {
    /** USD value of the held token, or `null` when the price or the wallet balance is unknown. */
    val tokenUsd: BigDecimal?
        get() =
            if (token != null && pool != null) {
                // Raw integer units become a decimal by scale: 1500000000000000000 with decimals
                // 18 is 1.5 tokens, and a priceUsd of 2 gives 3.
                BigDecimal(token, decimals).multiply(pool.priceUsd)
            } else {
                // A missing input yields null rather than zero, so an unknown value stays distinct
                // from an empty balance.
                null
            }

    /** USD value of the held BNB, or `null` when the price or the wallet balance is unknown. */
    val bnbUsd: BigDecimal?
        get() = if (bnb != null && pool != null) BigDecimal(bnb, 18).multiply(pool.bnbUsd) else null
}
