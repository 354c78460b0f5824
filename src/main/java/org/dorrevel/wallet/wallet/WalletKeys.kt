/*
 * Creates, checks and uses Ethereum private keys. A BIP-39 phrase is normalized, validated, and
 * derived along the fixed path into 32 key bytes, or a hex key is range-checked. Those bytes then
 * give a checksummed address or sign a transaction. The object keeps no state beyond the path
 * constant, and it zeroes temporary entropy and seeds after use.
 */
package org.dorrevel.wallet.wallet

import java.math.BigInteger
import java.security.SecureRandom

import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.Credentials
import org.web3j.crypto.ECKeyPair
import org.web3j.crypto.Keys
import org.web3j.crypto.MnemonicUtils
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.TransactionEncoder
import org.web3j.utils.Numeric

/**
 * Crypto core. BIP-32 derivation from m/44'/60'/0'/0/0 (BIP-44 for Ethereum).
 */
object WalletKeys {
    private val PATH = intArrayOf(
        44 or Bip32ECKeyPair.HARDENED_BIT,
        60 or Bip32ECKeyPair.HARDENED_BIT,
        0 or Bip32ECKeyPair.HARDENED_BIT,
        0,
        0,
    )

    /** Fresh BIP-39 phrase (16 bytes entropy -> 12 words). */
    fun generateMnemonic(): String {
        // The entropy is zeroed in the finally block even if mnemonic generation throws.
        val entropy = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return try {
            MnemonicUtils.generateMnemonic(entropy)
        } finally {
            entropy.fill(0)
        }
    }

    /** Lowercase, single-spaced. */
    fun normalizeMnemonic(input: String): String =
        input.trim().lowercase().split(Regex("\\s+")).joinToString(" ")

    fun isValidMnemonic(normalized: String): Boolean {
        // Splitting on single spaces works only because the input is normalized first. A double
        // space would add an empty word and change the count.
        val count = normalized.split(' ').size
        if (count !in setOf(12, 15, 18, 21, 24)) return false
        // Any exception thrown during validation is treated as an invalid phrase.
        return runCatching { MnemonicUtils.validateMnemonic(normalized) }.getOrDefault(false)
    }

    /** 32-byte secp256k1 private key for the normalized phrase (path above). */
    fun privateKeyFromMnemonic(normalized: String): ByteArray {
        // The passphrase is empty, so the same phrase always gives the same seed and key.
        val seed = MnemonicUtils.generateSeed(normalized, "")
        return try {
            val master = Bip32ECKeyPair.generateKeyPair(seed)
            val derived = Bip32ECKeyPair.deriveKeyPair(master, PATH)
            // The key is padded because a key with leading zero bytes would otherwise come out
            // shorter than 32 bytes.
            Numeric.toBytesPadded(derived.privateKey, 32)
        } finally {
            seed.fill(0)
        }
    }

    /** 64-hex (optional 0x) -> validated in-range key bytes, else null. */
    fun privateKeyFromHex(input: String): ByteArray? {
        val hex = input.trim().removePrefix("0x").removePrefix("0X")
        if (!Regex("[0-9a-fA-F]{64}").matches(hex)) return null
        val bytes = Numeric.hexStringToByteArray(hex)
        val value = BigInteger(1, bytes)
        val n = BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16)
        // A key of zero, or any value at or above n, is rejected, and the decoded bytes are wiped
        // first.
        if (value.signum() == 0 || value >= n) {
            bytes.fill(0)
            return null
        }
        return bytes
    }

    fun addressOf(privateKey: ByteArray): String =
        Keys.toChecksumAddress(Keys.getAddress(ECKeyPair.create(privateKey)))

    /** EIP-155 sign -> 0x-prefixed hex for eth_sendRawTransaction. */
    fun sign(tx: RawTransaction, chainId: Long, privateKey: ByteArray): String {
        val credentials = Credentials.create(ECKeyPair.create(privateKey))
        // The chain id is part of the signature, so the transaction is valid only on that chain.
        val signed = TransactionEncoder.signMessage(tx, chainId, credentials)
        return Numeric.toHexString(signed)
    }
}
