package org.dorrevel.wallet.chain

import org.web3j.crypto.Keys

/**
 * EIP-55 address handling. A `0x` + 40-hex-char string that mixes upper and
 * lower case encodes a checksum over the address itself; verifying it catches
 * single-character typos. web3j's [Keys.toChecksumAddress] gives us the
 * canonical form to compare against.
 */
object Address {

    /**
     * Returns the EIP-55 checksummed address, or `null` if [input] isn't a
     * well-formed `0x` address or its mixed-case checksum doesn't verify.
     * All-lowercase / all-uppercase inputs are accepted as plain hex (no
     * checksum to violate) and normalised to the checksummed form.
     */
    fun validate(input: String): String? {
        val raw = input.trim()
        // Anything other than exactly `0x` plus 40 hex digits is rejected, including a `0X`
        // prefix.
        if (!raw.matches(Regex("0x[0-9a-fA-F]{40}"))) return null
        val hex = raw.substring(2)
        // Single-case hex carries no checksum, so it only has to be well formed.
        val unchecked = hex == hex.lowercase() || hex == hex.uppercase()
        // Mixed case must match the canonical form exactly, so one letter in the wrong case fails.
        if (!unchecked && Keys.toChecksumAddress(raw) != raw) return null
        return Keys.toChecksumAddress(raw)
    }

    /** Shorten for display: `0x1234…abcd`. */
    fun short(a: String): String =
        if (a.length > 12) a.take(6) + "…" + a.takeLast(4) else a

    /**
     * Matches the checksummed and lowercase forms of one address. It does not check the format.
     */
    fun same(a: String, b: String): Boolean = a.equals(b, ignoreCase = true)
}
