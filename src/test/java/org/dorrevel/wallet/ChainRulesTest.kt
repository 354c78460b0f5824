/*
 * Unit tests for the chain helpers: amount parsing and formatting, pool prices, PancakeV2 output,
 * slippage and calldata, swap-rule thresholds, and ABI decoding of the lock layout. Each test
 * feeds fixed numbers and compares exact results, so the expected values also serve as worked
 * examples. Hex fixtures are built from 64-character words, one 32-byte ABI slot each.
 */
package org.dorrevel.wallet

import java.math.BigDecimal
import java.math.BigInteger
import org.dorrevel.wallet.chain.Abi
import org.dorrevel.wallet.chain.Erc20
import org.dorrevel.wallet.chain.ImpactLevel
import org.dorrevel.wallet.chain.PancakeV2
import org.dorrevel.wallet.chain.PinkLock
import org.dorrevel.wallet.chain.PoolReserves
import org.dorrevel.wallet.chain.SwapRules
import org.dorrevel.wallet.chain.Units
import org.dorrevel.wallet.data.PoolSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChainRulesTest {
    private fun big(v: Long) = BigInteger.valueOf(v)
    private fun dec(v: String) = BigDecimal(v)
    /**
     * Hex digits without a prefix, left-padded with zeros to one 64-character word.
     */
    private fun word(v: Long) = v.toString(16).padStart(64, '0')

    @Test
    fun unitsParseOnlyPlainAmountsAndFormatByTruncating() {
        assertEquals(BigInteger("1500000000000000000"), Units.parse("1.5", 18))
        // A comma is taken as the decimal point and surrounding spaces are trimmed, so " 1,5 " at
        // 6 decimals is 1,500,000.
        assertEquals(big(1_500_000), Units.parse(" 1,5 ", 6))
        assertEquals(big(500_000), Units.parse(".5", 6))
        assertEquals(big(1_000_000), Units.parse("1.000000000", 6))
        // Rejected inputs: too many non-zero places, signs, exponents, a bare point, empty text,
        // zero, two points, and a comma used as a thousands separator.
        listOf("1.0000001", "-1", "+1", "1e3", ".", "", "0", "1.2.3", "1,000.5").forEach { assertNull(it, Units.parse(it, 6)) }
        // The 9 decimals give 1,234,567.891234567, and the result is cut to 6 places without
        // rounding, so it ends in 4, not 5.
        assertEquals("1,234,567.891234", Units.format(BigInteger("1234567891234567"), 9))
        assertEquals("-1,234.5", Units.formatDecimal(dec("-1234.5")))
        assertEquals("0", Units.format(big(1), 18))
        assertEquals("1,234.5678", Units.formatPrice(dec("1234.56789")))
        // The two price cases differ: 1234.56789 keeps 4 decimals by truncation, while 0.000123456
        // keeps 4 significant digits and rounds up to 0.0001235.
        assertEquals("0.0001235", Units.formatPrice(dec("0.000123456")))
    }

    @Test
    fun poolPricesAndUsdValues() {
        // 10^15 raw units at 9 decimals are 1,000,000 tokens, and 10^20 wei are 100 BNB, so one
        // token costs 100 / 1,000,000 = 0.0001 BNB.
        val r = PoolReserves(BigInteger.TEN.pow(15), BigInteger.TEN.pow(20))
        assertEquals(0, dec("0.0001").compareTo(r.priceInBnb(9)))
        // An empty token reserve gives a price of zero instead of dividing by zero.
        assertEquals(BigDecimal.ZERO, PoolReserves(BigInteger.ZERO, big(5)).priceInBnb(9))
        val snap = PoolSnapshot(0, dec("0.0001"), dec("600"), dec("1000000"), dec("100"))
        // 0.0001 × 600 = 0.06, and 120,000 is twice 100 × 600, with both sides of the pool
        // counted.
        assertEquals(0, dec("0.06").compareTo(snap.priceUsd))
        assertEquals(0, dec("120000").compareTo(snap.liquidityUsd))
    }

    @Test
    fun pancakeMathAndCalldata() {
        // 1814 fits the constant-product formula with a 0.25% fee: 1000 × 9975 × 20,000 / (10,000
        // × 10,000 + 1000 × 9975) ≈ 1814.04, rounded down.
        assertEquals(big(1814), PancakeV2.amountOut(big(1000), big(10_000), big(20_000)))
        assertEquals(BigInteger.ZERO, PancakeV2.amountOut(BigInteger.ZERO, big(10_000), big(20_000)))
        assertEquals(BigInteger.ZERO, PancakeV2.amountOut(big(1000), BigInteger.ZERO, big(20_000)))
        // 0.0907 is the input after the fee over the reserve plus that input: 997.5 / 10,997.5 ≈
        // 0.09070.
        assertEquals(0, dec("0.0907").compareTo(PancakeV2.priceImpact(big(1000), big(10_000)).setScale(4, java.math.RoundingMode.HALF_UP)))
        assertEquals(BigDecimal.ONE, PancakeV2.priceImpact(big(1000), BigInteger.ZERO))
        assertEquals(BigDecimal.ZERO, PancakeV2.priceImpact(BigInteger.ZERO, big(10)))
        // Slippage is in basis points: 1814 × 9950 / 10,000 ≈ 1804.93, rounded down to 1804.
        assertEquals(big(1804), PancakeV2.minOut(big(1814), 50))

        val me = World.ME.drop(2).lowercase().padStart(64, '0')
        val buy = PancakeV2.swapExactEthForTokens(big(7), arrayOf(World.config.wbnb, World.token.contractAddress), World.ME, 99)
        // The array offset 0x80 equals 4 head words of 32 bytes. The sell call below has 5 head
        // words, hence 0xa0.
        assertEquals("0xb6f9de95" + word(7) + word(0x80) + me + word(99) + word(2), buy.take(10 + 64 * 5))
        val sell = PancakeV2.swapExactTokensForEth(big(5), big(7), arrayOf(World.token.contractAddress, World.config.wbnb), World.ME, 99)
        assertEquals("0x791ac947" + word(5) + word(7) + word(0xa0) + me + word(99) + word(2), sell.take(10 + 64 * 6))
        assertEquals("0xa9059cbb" + World.OTHER.drop(2).padStart(64, '0') + word(1000), Erc20.transfer(World.OTHER, big(1000)))
        assertEquals("0x095ea7b3", Erc20.approve(World.OTHER, big(1)).take(10))
    }

    @Test
    fun swapRulesThresholdsSlippageAndOverride() {
        assertEquals(ImpactLevel.OK, SwapRules.impactLevel(dec("0.0299")))
        assertEquals(ImpactLevel.NOTICE, SwapRules.impactLevel(dec("0.03")))
        assertEquals(ImpactLevel.HIGH, SwapRules.impactLevel(dec("0.05")))
        // Lower bounds are inclusive: 3% is NOTICE, 5% is HIGH and 15% is BLOCKED, while 2.99%
        // stays OK.
        assertEquals(ImpactLevel.BLOCKED, SwapRules.impactLevel(dec("0.15")))
        assertEquals(50, SwapRules.parseSlippage("0,5"))
        assertEquals(1500, SwapRules.parseSlippage(" 15 "))
        assertEquals(1, SwapRules.parseSlippage("0.01"))
        // 15% (1500) is the largest slippage accepted. Values finer than one basis point, such as
        // 0.125, are rejected, as are zero and negative values.
        listOf("15.01", "0", "-1", "0.125", "abc", "").forEach { assertNull(it, SwapRules.parseSlippage(it)) }
        assertTrue(SwapRules.mayProceed(ImpactLevel.HIGH, ""))
        assertFalse(SwapRules.mayProceed(ImpactLevel.BLOCKED, "confirmed"))
        // HIGH needs no typed text, while BLOCKED needs exactly Confirm, with surrounding spaces
        // trimmed.
        assertTrue(SwapRules.mayProceed(ImpactLevel.BLOCKED, " Confirm "))
    }

    @Test
    fun abiWordsArraysAndTheLockLayout() {
        val hex = "0x" + word(32) + word(2) + word(5) + word(7)
        assertEquals(4, Abi.words(hex).size)
        // The first word is the array's byte offset (32) and the second its length (2), so only 5
        // and 7 are returned.
        assertEquals(listOf(big(5), big(7)), Abi.uintArray(hex))
        assertEquals(emptyList<BigInteger>(), Abi.uintArray("0x" + word(32) + word(0)))
        val lock = PinkLock.decode("0x" + word(32) + word(7) + World.OTHER.drop(2).padStart(64, '0') + word(1) + word(500) + word(100) + word(200) +
            word(0) + word(0) + word(0) + word(40) + word(352) + word(0))
        // Of the twelve words after the offset, Lock keeps the 1st, 2nd, 4th, 5th, 6th and 10th
        // and ignores the rest.
        assertEquals(PinkLock.Lock(7, World.OTHER, big(500), 100, 200, big(40)), lock)
    }
}
