package org.dorrevel.wallet.data

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.dorrevel.wallet.chain.Abi
import org.dorrevel.wallet.chain.Erc20
import org.dorrevel.wallet.chain.PancakeV2
import org.dorrevel.wallet.chain.PinkLock
import org.dorrevel.wallet.chain.PoolReserves
import org.dorrevel.wallet.chain.RpcClient
import org.dorrevel.wallet.config.AppConfig
import org.dorrevel.wallet.config.TokenConfig
import org.web3j.crypto.RawTransaction

/**
 * On-chain view for one wallet+token: balances, pool reserves,
 * USD price, liquidity-lock status, swap quotes and transaction preparation.
 */
class ChainService(
    val config: AppConfig,
    val rpc: RpcClient,
    private val http: OkHttpClient = RpcClient.defaultHttp,
) {
    val token: TokenConfig = config.activeToken

    suspend fun bnbBalance(address: String): BigInteger = rpc.balance(address)

    suspend fun tokenBalance(address: String): BigInteger =
        Abi.word(rpc.ethCall(token.contractAddress, Erc20.balanceOf(address)), 0)

    suspend fun allowance(owner: String, spender: String): BigInteger =
        Abi.word(rpc.ethCall(token.contractAddress, Erc20.allowance(owner, spender)), 0)

    /** Reserves oriented to `tokenAddress` / WBNB regardless of pair token0. */
    suspend fun reserves(
        pair: String = token.pairAddress,
        tokenAddress: String = token.contractAddress,
    ): PoolReserves {
        val res = rpc.ethCall(pair, PancakeV2.GET_RESERVES)
        val token0 = Abi.wordAddress(rpc.ethCall(pair, PancakeV2.TOKEN0), 0)
        val r0 = Abi.word(res, 0)
        val r1 = Abi.word(res, 1)
        // The pair returns reserves in token0/token1 order, so they are swapped when tokenAddress
        // is token1, always giving (token, WBNB).
        return if (token0.equals(tokenAddress, ignoreCase = true)) PoolReserves(r0, r1)
        else PoolReserves(r1, r0)
    }

    /**
     * BNB/USD. Primary source: Binance spot ticker.
     * Fallback: the WBNB/USDT pool on-chain.
     */
    suspend fun bnbUsd(): BigDecimal {
        // Any failure of the ticker call (network error, non-2xx status, missing body or "price"
        // field) becomes null, and pricing falls back to the on-chain pool.
        runCatching { binanceBnbUsd() }.getOrNull()?.let { return it }
        val r = reserves(config.bnbUsdPair, USDT)
        // USDT reserve over WBNB reserve, both scaled by 18 decimals: 600e18 USDT against 1e18
        // WBNB gives 600. DECIMAL64 bounds the result to 16 digits, because a non-terminating
        // exact quotient would throw.
        return BigDecimal(r.token, 18).divide(BigDecimal(r.wbnb, 18), MathContext.DECIMAL64)
    }

    /**
     * execute() blocks the calling thread, so the request runs on the IO dispatcher.
     */
    private suspend fun binanceBnbUsd(): BigDecimal = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("https://api.binance.com/api/v3/ticker/price?symbol=BNBUSDT").build()
        http.newCall(req).execute().use { resp ->
            require(resp.isSuccessful)
            val price = Json.parseToJsonElement(resp.body!!.string())
                .jsonObject["price"]!!.jsonPrimitive.content
            BigDecimal(price)
        }
    }

    /** Liquidity lock for this token, or null when none is configured. */
    suspend fun lpLock(): PinkLock.Lock? {
        // With no lock id configured, no RPC call is made.
        val id = token.pinkLockId ?: return null
        return PinkLock.decode(rpc.ethCall(config.pinkLockContract, PinkLock.getLockById(id)))
    }

    /** PancakeV2 quote for an arbitrary swap path (first token in, last token out). */
    suspend fun quoteOut(amountIn: BigInteger, path: Array<String>): BigInteger =
        Abi.uintArray(rpc.ethCall(config.pancakeRouterV2, PancakeV2.getAmountsOut(amountIn, *path))).last()

    /**
     * Assembles a ready-to-sign transaction: gas price + pending nonce +
     * gas limit (estimated, +20% headroom) from the RPC, or [fixedGas] when
     * the caller already knows the limit.
     */
    suspend fun prepare(
        from: String,
        to: String,
        value: BigInteger,
        data: String?,
        fixedGas: BigInteger? = null,
    ): PreparedTx {
        val price = rpc.gasPrice()
        val nonce = rpc.pendingNonce(from)
        // Headroom uses integer math and truncates, so an estimate of 100,001 becomes 120,001.
        val gas = fixedGas ?: (
            rpc.estimateGas(from, to, data, value) * BigInteger.valueOf(120) / BigInteger.valueOf(100)
        )
        // Null data is sent as empty calldata.
        val tx = RawTransaction.createTransaction(nonce, price, gas, to, value, data ?: "")
        return PreparedTx(tx, gas, price)
    }

    companion object {
        /** BSC USDT — the quote token of the BNB/USD pair; both ends are
         *  treated as 18 decimals when pricing. */
        const val USDT = "0x55d398326f99059fF775485246999027B3197955"

        /** Gas for a plain BNB transfer (no calldata). */
        val PLAIN_TRANSFER_GAS: BigInteger = BigInteger.valueOf(21_000)
    }
}
