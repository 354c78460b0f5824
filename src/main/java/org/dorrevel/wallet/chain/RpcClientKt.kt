@file:JvmName("RpcClientKt")

package org.dorrevel.wallet.chain

import java.math.BigInteger
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

/**
 * The result must be a hex string primitive such as "0x1a".
 */
internal fun JsonElement.hexToBigInt(): BigInteger = jsonPrimitive.content.hexToBigInt()

/** Parses a 0x-prefixed (or bare) hex string into a BigInteger; empty/0x → zero. */
internal fun String.hexToBigInt(): BigInteger {
    // "0x1a" gives 26, and "" or "0x" gives zero.
    val clean = removePrefix("0x")
    return if (clean.isEmpty()) BigInteger.ZERO else BigInteger(clean, 16)
}

/** 0x-prefixed hex quantity (RPC convention — no leading zeros). */
internal fun BigInteger.toHexQuantity(): String = "0x${toString(16)}"
