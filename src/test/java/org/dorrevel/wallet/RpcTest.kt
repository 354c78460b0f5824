/*
 * Drives RpcClient and ChainService against a local chain node that is created for each test and
 * stopped after it. The tests cover failover across the URL list, receipt status while mining is
 * held back, token and WBNB orientation inside a pair, the headroom added to gas estimates, and
 * the BNB price in USD. The unreachable URL is placed first or last in the list to show which
 * failures make the client move on.
 */
package org.dorrevel.wallet

import java.io.IOException
import java.math.BigInteger
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.dorrevel.wallet.chain.Erc20
import org.dorrevel.wallet.chain.RpcClient
import org.dorrevel.wallet.chain.RpcError
import org.dorrevel.wallet.data.ChainService
import org.dorrevel.wallet.wallet.WalletKeys
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * RpcClient and ChainService against the node stand-in. Robolectric's sandbox runs it, because
 * coroutines' error handling loads android.os.Build, which outside the sandbox breaks for the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class RpcTest {
    private val node = World.node()
    /**
     * Nothing listens on port 1 of localhost, so every call to this URL ends in a transport error.
     */
    private val dead = "http://127.0.0.1:1"
    private val url = World.config.rpcUrls.single()

    @After fun stop() = node.stop()

    @Test
    fun clientFailsOverOnTransportErrorsButNotOnRpcErrors() = runBlocking {
        // The dead URL comes first, so the balance can only come from failing over to the live
        // node, which funded ME with 2 BNB.
        assertEquals(World.bnb(2), RpcClient(listOf(dead, url)).balance(World.ME))
        val rpcFirst = RpcClient(listOf(url, dead))
        // The live node answers first with an error for the unknown method. RpcError is raised
        // instead of the client moving on to the dead URL after it.
        assertThrows(RpcError::class.java) { runBlocking { rpcFirst.call("eth_bogus", emptyArray()) } }
        // With only an unreachable URL, the transport failure surfaces as IOException.
        assertThrows(IOException::class.java) { runBlocking { RpcClient(listOf(dead)).gasPrice() } }
        Unit
    }

    @Test
    fun receiptsArePendingThenOkOrFailed() = runBlocking {
        val chain = ChainService(World.config, RpcClient(listOf(url)))
        val key = WalletKeys.privateKeyFromMnemonic(World.PHRASE)
        // Holding mining back leaves both sends without receipts until node.mine() runs.
        node.autoMine = false
        suspend fun send(amount: BigInteger): String {
            // The gas limit is given, and the 1,000,000-token send is far above the 5,000 ME
            // holds. It is still accepted for sending and only fails once it is mined.
            val tx = chain.prepare(World.ME, World.token.contractAddress, BigInteger.ZERO, Erc20.transfer(World.OTHER, amount), BigInteger.valueOf(60_000))
            return chain.rpc.sendRawTransaction(WalletKeys.sign(tx.raw, World.config.chainId, key))
        }
        val ok = send(World.tokens(1))
        val failed = send(World.tokens(1_000_000))
        // Null means there is no receipt yet, which is how a pending transaction reads.
        assertNull(chain.rpc.receiptStatus(ok))
        node.mine()
        assertEquals(true, chain.rpc.receiptStatus(ok))
        assertEquals(false, chain.rpc.receiptStatus(failed))
        // The two sends used nonces 0 and 1, so the pending count is 2 even though one of them
        // reverted.
        assertEquals(JsonPrimitive("0x2"), chain.rpc.call("eth_getTransactionCount", arrayOf(JsonPrimitive(World.ME), JsonPrimitive("pending"))))
    }

    @Test
    fun chainServiceOrientsReservesAndAddsGasHeadroom() = runBlocking {
        val chain = ChainService(World.config, RpcClient(listOf(url)))
        // The token sorts after WBNB, so it is the pair's token1; a lower address is token0.
        assertEquals(World.tokens(1_000_000) to World.bnb(100), chain.reserves().let { it.token to it.wbnb })
        // This second pair's token, 0x…01, is lower than WBNB and so takes the other slot.
        // reserves(pair, token) must still give 1 to the token and 10 to WBNB.
        node.addPair("0x00000000000000000000000000000000000000aa", "0x0000000000000000000000000000000000000001", World.config.wbnb, BigInteger.ONE, BigInteger.TEN)
        assertEquals(BigInteger.ONE to BigInteger.TEN, chain.reserves("0x00000000000000000000000000000000000000aa", "0x0000000000000000000000000000000000000001").let { it.token to it.wbnb })

        val token = chain.prepare(World.ME, World.token.contractAddress, BigInteger.ZERO, Erc20.transfer(World.OTHER, BigInteger.ONE))
        // No limit is passed, so the estimate gets 20 % added: the node's 51,000 becomes 61,200.
        assertEquals(BigInteger.valueOf(61_200), token.gasLimit)
        // A given limit is used as it is, with no headroom, and the gas price comes straight from
        // the node.
        val bnb = chain.prepare(World.ME, World.OTHER, BigInteger.ONE, null, ChainService.PLAIN_TRANSFER_GAS)
        assertEquals(BigInteger.valueOf(21_000) to node.gasPrice, bnb.gasLimit to bnb.gasPrice)
        // The USD pair holds 60,000 USDT against 100 BNB, so one BNB is 600. compareTo ignores
        // BigDecimal scale, which equals would not.
        assertEquals(0, java.math.BigDecimal(600).compareTo(chain.bnbUsd()))
    }
}
