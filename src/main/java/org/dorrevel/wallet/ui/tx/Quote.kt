package org.dorrevel.wallet.ui.tx

import java.math.BigDecimal
import java.math.BigInteger

import org.dorrevel.wallet.chain.ImpactLevel
import org.dorrevel.wallet.chain.SwapRules

/**
 * A quote for the amount being typed: the `amountOut` for `amountIn`, plus the price impact.
 */
internal data class Quote(val amountIn: BigInteger, val amountOut: BigInteger, val impact: BigDecimal) {
    /**
     * Derived from impact on every read; not part of equals or copy.
     */
    val level: ImpactLevel get() = SwapRules.impactLevel(impact)
}
