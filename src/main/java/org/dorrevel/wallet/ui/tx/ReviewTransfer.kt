package org.dorrevel.wallet.ui.tx

import androidx.compose.runtime.MutableState
import java.math.BigInteger
import org.dorrevel.wallet.AppContainer
import org.dorrevel.wallet.chain.Erc20
import org.dorrevel.wallet.chain.Units
import org.dorrevel.wallet.config.TokenConfig
import org.dorrevel.wallet.data.ChainService
import org.dorrevel.wallet.data.PreparedTx
import org.dorrevel.wallet.ui.userMessage

// Prepares the transfer and checks that the BNB balance covers the fee before
// the transaction is offered for review.
internal suspend fun reviewTransfer(
    container: AppContainer,
    me: String,
    token: TokenConfig,
    to: String,
    amount: BigInteger,
    sendToken: MutableState<Boolean>,
    error: MutableState<String?>,
    review: MutableState<Pair<PreparedTx, BigInteger>?>,
    busy: MutableState<Boolean>,
) {
    try {
        val chain = container.chain
        // Token sends call the contract's transfer with a BNB value of zero; a BNB send
        // carries the entered amount with the plain-transfer gas limit.
        val tx = if (sendToken.value) {
            chain.prepare(me, token.contractAddress, BigInteger.ZERO, Erc20.transfer(to, amount))
        } else {
            chain.prepare(me, to, amount, null, ChainService.PLAIN_TRANSFER_GAS)
        }
        // The wallet must hold the BNB value it sends plus the maximum fee.
        val bnb = chain.bnbBalance(me)
        // Token sends move no BNB, so only the fee must be covered. The token balance is not
        // checked here.
        val value = if (sendToken.value) BigInteger.ZERO else amount
        // Compared against the maximum fee, so the balance covers the worst case the tx can cost.
        if (bnb < tx.maxFeeWei + value) {
            error.value = "Not enough BNB for the network fee (${Units.format(tx.maxFeeWei, 18, 8)} BNB needed)."
            // Returning leaves review unset, and the finally block still clears busy.
            return
        }
        review.value = tx to amount
    } catch (e: Exception) {
        error.value = e.userMessage()
    } finally {
        busy.value = false
    }
}
