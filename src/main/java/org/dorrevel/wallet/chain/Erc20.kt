/*
 * Encodes ERC-20 calls into 0x calldata through Abi.encode, for eth_call reads (balanceOf,
 * allowance) and state-changing transactions (transfer, approve).
 */
package org.dorrevel.wallet.chain

import java.math.BigInteger
import org.dorrevel.wallet.chain.Abi.address
import org.dorrevel.wallet.chain.Abi.uint

object Erc20 {
    fun balanceOf(owner: String) = Abi.encode("balanceOf", address(owner))
    fun allowance(owner: String, spender: String) = Abi.encode("allowance", address(owner), address(spender))
    fun transfer(to: String, amount: BigInteger) = Abi.encode("transfer", address(to), uint(amount))
    /**
     * The amount is a raw uint256 in the token's smallest units; no decimals scaling happens here.
     */
    fun approve(spender: String, amount: BigInteger) = Abi.encode("approve", address(spender), uint(amount))
}
