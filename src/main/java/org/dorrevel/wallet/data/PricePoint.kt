package org.dorrevel.wallet.data

/** One price/liquidity observation. */
data class PricePoint(
    val timeMs: Long,
    val usd: Double,
    val bnb: Double, // price in BNB (0.0 when unknown)
)
