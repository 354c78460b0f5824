package org.dorrevel.wallet.chain

import java.math.BigInteger
import org.web3j.abi.FunctionEncoder
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.DynamicArray
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.Type
import org.web3j.abi.datatypes.generated.Uint256

/**
 * Thin ABI layer over web3j. web3j does the encoding; results of view calls
 * are cut into 32-byte words here.
 */
object Abi {

    /** Encode the function [name] with `args` into the `0x…` calldata a tx needs. */
    fun encode(name: String, vararg args: Type<*>): String =
        FunctionEncoder.encode(Function(name, args.toList(), emptyList()))

    /**
     * Wraps the hex string as a web3j `address` argument for `encode`.
     */
    fun address(a: String) = Address(a)
    fun uint(v: BigInteger) = Uint256(v)
    /**
     * Long overload for small values such as deadlines and lock ids.
     */
    fun uint(v: Long) = Uint256(BigInteger.valueOf(v))

    /** A token-path argument for the PancakeSwap router (`address[]`). */
    fun path(vararg tokens: String): DynamicArray<Address> =
        DynamicArray(Address::class.java, tokens.map { Address(it) })

    // — View-call result decoding —
    // eth_call returns a hex string. For the few static view functions we read,
    // the result is a straight sequence of 32-byte words, so we cut it up by hand.

    fun words(hex: String): List<String> = hex.removePrefix("0x").chunked(64)

    /**
     * Throws IndexOutOfBoundsException when the result has fewer than i + 1 words, e.g. an empty
     * `0x` reply.
     */
    fun word(hex: String, i: Int): BigInteger = words(hex)[i].hexToBigInt()

    /** The rightmost 20 bytes of word [i] as a `0x` address. */
    fun wordAddress(hex: String, i: Int): String = "0x" + words(hex)[i].takeLast(40)

    /** Decode a `uint[]` result (offset word → length word → items). */
    fun uintArray(hex: String): List<BigInteger> {
        val w = words(hex)
        // w[0] = offset, w[offset/32] = count, the rest are the items.
        val offset = w[0].hexToBigInt().toInt() / 32
        // The offset is in bytes, so dividing by 32 gives a word index. For [5, 7], w = [0x20, 2,
        // 5, 7]: offset 1, n 2, items w[2] and w[3].
        val n = w[offset].hexToBigInt().toInt()
        // A count of zero gives an empty list, because 1..0 is an empty range.
        return (1..n).map { w[offset + it].hexToBigInt() }
    }
}
