package org.dorrevel.wallet.chain

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext

/** Uniswap-V2 pair reserves, oriented so [token] pairs against [wbnb]. */
data class PoolReserves(val token: BigInteger, val wbnb: BigInteger) {
    /**
     * A zero on either side counts as empty, so priceInBnb returns zero instead of dividing by
     * zero.
     */
    val isEmpty get() = token.signum() == 0 || wbnb.signum() == 0

    /** Spot price: BNB per whole token. */
    fun priceInBnb(tokenDecimals: Int): BigDecimal =
        if (isEmpty) BigDecimal.ZERO else
            BigDecimal(wbnb, 18).divide(BigDecimal(token, tokenDecimals), MathContext.DECIMAL128)
}
