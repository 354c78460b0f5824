package org.dorrevel.wallet.chain

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import org.dorrevel.wallet.chain.Abi.address
import org.dorrevel.wallet.chain.Abi.uint

/**
 * PancakeSwap V2 router interactions (BSC) and the swap math.
 */
object PancakeV2 {

    /**
     * Pair-contract selectors are sent as complete calldata, because neither function takes
     * arguments.
     */
    const val GET_RESERVES = "0x0902f1ac"   // getReserves() -> (uint112, uint112, uint32)
    const val TOKEN0 = "0x0dfe1681"         // token0()      -> address

    /** Pancake's getAmountsOut(uint256 amountIn, address[] path). */
    fun getAmountsOut(amountIn: BigInteger, vararg path: String): String =
        Abi.encode("getAmountsOut", uint(amountIn), Abi.path(*path))

    // supportingFeeOnTransfer variants of the router swaps.

    /** Buy: spend the sent BNB, receive tokens along [path] (starts with WBNB). */
    fun swapExactEthForTokens(amountOutMin: BigInteger, path: Array<String>, to: String, deadline: Long): String =
        Abi.encode(
            "swapExactETHForTokensSupportingFeeOnTransferTokens",
            uint(amountOutMin), Abi.path(*path), address(to), uint(deadline),
        )

    /** Sell: trade [amountIn] tokens along [path] (ends with WBNB), receive BNB. */
    fun swapExactTokensForEth(
        amountIn: BigInteger,
        amountOutMin: BigInteger,
        path: Array<String>,
        to: String,
        deadline: Long,
    ): String = Abi.encode(
        "swapExactTokensForETHSupportingFeeOnTransferTokens",
        uint(amountIn), uint(amountOutMin), Abi.path(*path),
        address(to), uint(deadline),
    )

    // — Constant-product math (Uniswap V2 / PancakeSwap V2) —

    /** Out for [amountIn] against the reserve pair, with the 0.25% fee. */
    fun amountOut(amountIn: BigInteger, reserveIn: BigInteger, reserveOut: BigInteger): BigInteger {
        // A non-positive input or an empty reserve quotes zero instead of dividing by zero.
        if (amountIn.signum() <= 0 || reserveIn.signum() <= 0 || reserveOut.signum() <= 0) {
            return BigInteger.ZERO
        }
        // For in 1000 and reserves 10000/20000: 9,975,000 × 20000 / (100,000,000 + 9,975,000) =
        // 1814.
        val amountInWithFee = amountIn * FEE_NUM
        val numerator = amountInWithFee * reserveOut
        val denominator = reserveIn * FEE_DEN + amountInWithFee
        // Integer division truncates, as the V2 getAmountOut formula does.
        return numerator / denominator
    }

    /**
     * Price impact as a fraction (0.07 = 7%). With reserve_in the pool's input
     * side, impact = amountIn(after fee) / (reserve_in + amountIn(after fee)).
     */
    fun priceImpact(amountIn: BigInteger, reserveIn: BigInteger): BigDecimal {
        // No input means no impact. An empty input reserve counts as total (100%) impact.
        if (amountIn.signum() <= 0) return BigDecimal.ZERO
        if (reserveIn.signum() <= 0) return BigDecimal.ONE
        // Dividing by 10000 always terminates, so this exact divide cannot throw. For 1000 in,
        // after = 997.5.
        val after = BigDecimal(amountIn * FEE_NUM).divide(BigDecimal(FEE_DEN))
        val r = BigDecimal(reserveIn)
        // For 1000 in against reserve 10000: 997.5 / 10997.5 ≈ 0.0907, i.e. 9.07%.
        return after.divide(r + after, MathContext.DECIMAL64)
    }

    /** Min-out given [slippageBps] (50 = 0.5%). */
    fun minOut(amountOut: BigInteger, slippageBps: Int): BigInteger {
        // For 50 bps, keep = 9950, so 1814 × 9950 / 10000 = 1804, rounded down.
        val keep = BigInteger.valueOf((10_000 - slippageBps).toLong())
        return (amountOut * keep) / FEE_DEN
    }

    // Uniswap V2 / PancakeSwap V2 0.25% fee: out = in*(1-f)*R_out / (R_in + in*(1-f)).
    private val FEE_NUM = BigInteger.valueOf(9975)   // 10000 - 25
    /**
     * Also serves as the 10,000 basis-point denominator in minOut, so changing it changes minOut
     * too.
     */
    private val FEE_DEN = BigInteger.valueOf(10000)
}
