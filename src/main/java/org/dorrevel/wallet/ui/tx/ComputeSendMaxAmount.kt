package org.dorrevel.wallet.ui.tx

import androidx.compose.runtime.MutableState
import java.math.BigInteger
import org.dorrevel.wallet.AppContainer
import org.dorrevel.wallet.chain.Units
import org.dorrevel.wallet.data.ChainService

// Sets the amount field to the most the user can send.
// Token transfers can spend the whole balance. Native BNB sends must also keep
// the gas: balance minus gasPrice * PLAIN_TRANSFER_GAS, floored at zero.
internal suspend fun computeSendMaxAmount(
    balance: BigInteger,
    decimals: Int,
    sendToken: MutableState<Boolean>,
    container: AppContainer,
    amountText: MutableState<String>,
) {
    val max = if (sendToken.value) {
        balance
    } else {
        // If the gas price cannot be fetched, the reserve is zero and the whole balance is
        // offered.
        val reserve = runCatching {
            container.chain.rpc.gasPrice() * ChainService.PLAIN_TRANSFER_GAS
        }.getOrDefault(BigInteger.ZERO)
        (balance - reserve).max(BigInteger.ZERO)
    }
    // Shows 1.500 as 1.5 and never in exponent form.
    amountText.value = Units.toDecimal(max, decimals).stripTrailingZeros().toPlainString()
}
