/*
 * Runs plain JVM checks, with no Robolectric runner, on mnemonic handling, private-key bounds,
 * checksummed address validation and config parsing. The config checks read the shipped asset and
 * the test asset from the project directory. They then break the test asset with text replacements
 * to show that each required rule throws IllegalArgumentException.
 */
package org.dorrevel.wallet

import java.io.File
import org.dorrevel.wallet.chain.Address
import org.dorrevel.wallet.config.AppConfig
import org.dorrevel.wallet.wallet.WalletKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class WalletRulesTest {
    @Test
    fun walletKeysNormaliseCheckDeriveAndBoundKeys() {
        // Normalising trims the phrase, collapses runs of whitespace, newlines included, to one
        // space and lowercases it.
        assertEquals("abandon about", WalletKeys.normalizeMnemonic("  Abandon \n  ABOUT "))
        assertTrue(WalletKeys.isValidMnemonic(World.PHRASE))
        // Eleven words, and twelve with a bad checksum word, both fail.
        assertFalse(WalletKeys.isValidMnemonic(World.PHRASE.substringAfter(' ')))
        assertFalse(WalletKeys.isValidMnemonic(World.PHRASE.replace("about", "abandon")))
        assertEquals(World.ME, WalletKeys.addressOf(WalletKeys.privateKeyFromMnemonic(World.PHRASE)))
        assertTrue(WalletKeys.isValidMnemonic(WalletKeys.generateMnemonic()))

        // Zero is refused, n itself is refused and 63 digits are too short. n with its last digit
        // lowered, which is n − 1, is accepted even with an upper-case 0X prefix, so the bound is
        // exclusive.
        val n = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141"
        assertNull(WalletKeys.privateKeyFromHex("0".repeat(64)))
        assertNull(WalletKeys.privateKeyFromHex(n))
        assertNull(WalletKeys.privateKeyFromHex("1".repeat(63)))
        assertNotNull(WalletKeys.privateKeyFromHex("0X" + n.dropLast(1) + "0"))
        // Surrounding spaces are trimmed, and the value 1 still comes back as 32 bytes.
        assertEquals(32, WalletKeys.privateKeyFromHex(" 0x" + "0".repeat(63) + "1 ")!!.size)
    }

    @Test
    fun addressValidationChecksMixedCaseOnly() {
        // Surrounding spaces are trimmed, and the checksummed form is returned.
        assertEquals(World.ME, Address.validate(" ${World.ME} "))
        // Mixed case with one wrong letter fails the checksum. All-lower or all-upper hex carries
        // no checksum, so it is accepted and returned checksummed.
        assertNull(Address.validate(World.ME.replace("EfFD", "efFD")))
        assertEquals(World.ME, Address.validate(World.ME.lowercase()))
        assertEquals(World.ME, Address.validate("0x" + World.ME.drop(2).uppercase()))
        // The prefix must be a lower-case 0x.
        assertNull(Address.validate("0X" + World.ME.drop(2).lowercase()))
        assertNull(Address.validate(World.ME.dropLast(1)))
        // short keeps 0x, the first four and the last four hex digits, around an ellipsis.
        assertEquals("0x9858…da94", Address.short(World.ME))
    }

    @Test
    fun appConfigNeedsOneActiveTokenAndAnRpcUrl() {
        val shipped = AppConfig.parse(File("src/main/assets/app_config.json").readText())
        assertEquals(56L, shipped.chainId)
        assertEquals("PDF", shipped.activeToken.symbol)
        val test = File("src/test/assets/app_config.json").readText()
        assertEquals(9, AppConfig.parse(test).activeToken.decimals)
        // Making the inactive token active gives two active tokens, and clearing the active one
        // leaves none. Both are refused, as is an empty list of RPC URLs.
        assertThrows(IllegalArgumentException::class.java) { AppConfig.parse(test.replace("\"isActive\": false", "\"isActive\": true")) }
        assertThrows(IllegalArgumentException::class.java) { AppConfig.parse(test.replace("\"isActive\": true", "\"isActive\": false")) }
        assertThrows(IllegalArgumentException::class.java) { AppConfig.parse(test.replace("[\"http://127.0.0.1:18545\"]", "[]")) }
    }
}
