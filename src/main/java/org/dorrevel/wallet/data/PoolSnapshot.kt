package org.dorrevel.wallet.data

import java.math.BigDecimal
import java.math.MathContext

/**
 * Pool state and BNB→USD rate. USD figures convert via [bnbUsd].
 */
data class PoolSnapshot(
    val timeMs: Long,
    val priceBnb: BigDecimal,   // token price in BNB
    val bnbUsd: BigDecimal,     // BNB price in USD
    val reserveToken: BigDecimal,
    val reserveBnb: BigDecimal,
) {
    /**
     * Rounded to 16 significant digits, e.g. 0.000001234 × 600 = 0.0007404.
     */
    val priceUsd: BigDecimal get() = priceBnb.multiply(bnbUsd, MathContext.DECIMAL64)

    /** Pool liquidity in US$: twice the BNB side of the pair. */
    val liquidityUsd: BigDecimal
        get() = reserveBnb.multiply(bnbUsd).multiply(BigDecimal(2))
}
