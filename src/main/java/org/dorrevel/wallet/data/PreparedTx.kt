package org.dorrevel.wallet.data

import java.math.BigInteger
import org.web3j.crypto.RawTransaction

/** A transaction ready to sign + broadcast. */
data class PreparedTx(val raw: RawTransaction, val gasLimit: BigInteger, val gasPrice: BigInteger) {
    /**
     * Upper bound on the fee, e.g. 21000 × 5 gwei = 1.05e14 wei.
     */
    val maxFeeWei: BigInteger get() = gasLimit * gasPrice
}
