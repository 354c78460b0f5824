package org.dorrevel.wallet.chain

import java.math.BigInteger
import org.dorrevel.wallet.chain.Abi.uint

/**
 * PinkLock (PinkSale's token-locker contract): encodes the lock lookup and
 * decodes the lock record it returns.
 */
object PinkLock {

    /** getLockById(uint256) returns (Lock). */
    fun getLockById(id: Long): String = Abi.encode("getLockById", uint(id))

    data class Lock(
        val id: Long,
        val token: String,
        val amount: BigInteger,
        val lockDate: Long,
        val unlockDate: Long,
        val unlockedAmount: BigInteger,
    )

    /** getLockById returns a single dynamic struct, so the word stream is
     *  [offset] then the tuple head words. */
    fun decode(hex: String): Lock {
        // With word 0 = 0x20, base is 1, so id is word 1 and token is word 2. Words not named
        // below are skipped, and toLong keeps only the low 64 bits.
        val base = Abi.word(hex, 0).toInt() / 32   // struct starts at word[base]
        return Lock(
            id = Abi.word(hex, base).toLong(),
            token = Abi.wordAddress(hex, base + 1),
            amount = Abi.word(hex, base + 3),
            lockDate = Abi.word(hex, base + 4).toLong(),
            unlockDate = Abi.word(hex, base + 5).toLong(),
            unlockedAmount = Abi.word(hex, base + 9),
        )
    }
}
