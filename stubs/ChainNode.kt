// Stand-in for a BNB Smart Chain node, with the project's news feed beside it: a small JSON-RPC 2.0
// server on 127.0.0.1 that does the work for the calls the app makes. It keeps balances, nonces,
// one ERC-20 token per contract, PancakeSwap V2 pairs and a router with the constant-product math,
// PinkLock records and receipts. Whoever starts it sets its starting state.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.web3j.crypto.Hash
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.TransactionDecoder

/**
 * Only the JSON-RPC methods and contract selectors matched here get answers, and no contract code
 * runs: the token, pair, router and lock behaviour is written out by hand. Gas is a fixed figure
 * per function instead of being metered. Transactions are settled at once or on mine(), without
 * blocks, so no block numbers, logs or events come about.
 */
class ChainNode(val chainId: Long, val router: String, val wbnb: String, val pinkLock: String) {

    data class Pool(val token0: String, val token1: String, var reserve0: BigInteger, var reserve1: BigInteger)
    data class Lock(val id: Long, val token: String, val owner: String, val amount: BigInteger, val lockDate: Long, val unlockDate: Long)
    class Revert(message: String) : Exception(message)

    /** Everything a transaction can change, so a reverted one can be rolled back. */
    private data class State(
        val bnb: MutableMap<String, BigInteger> = mutableMapOf(),
        val nonces: MutableMap<String, Long> = mutableMapOf(),
        val tokens: MutableMap<String, MutableMap<String, BigInteger>> = mutableMapOf(),
        val allowances: MutableMap<String, BigInteger> = mutableMapOf(),
        val pools: MutableMap<String, Pool> = mutableMapOf(),
    ) {
        fun copy() = State(
            bnb.toMutableMap(), nonces.toMutableMap(),
            tokens.mapValues { it.value.toMutableMap() }.toMutableMap(), allowances.toMutableMap(),
            pools.mapValues { it.value.copy() }.toMutableMap(),
        )
    }

    private var s = State()
    val locks = mutableMapOf<Long, Lock>()
    var gasPrice: BigInteger = BigInteger.valueOf(1_000_000_000)
    /** With autoMine off, sent transactions wait for [mine]. */
    var autoMine = true
    private val pending = mutableListOf<Pair<String, Boolean>>()
    private val receipts = mutableMapOf<String, Boolean>()
    /** The news feed's JSON, or null to have the feed fail. */
    var news: String? = """{"items":[]}"""
    private var server: HttpServer? = null

    // — State set up by whoever starts the node —

    fun fund(address: String, wei: BigInteger) { s.bnb[address.lowercase()] = wei }
    fun mintToken(token: String, holder: String, amount: BigInteger) {
        s.tokens.getOrPut(token.lowercase()) { mutableMapOf() }[holder.lowercase()] = amount
    }
    fun addPair(pair: String, tokenA: String, tokenB: String, reserveA: BigInteger, reserveB: BigInteger) {
        s.tokens.getOrPut(tokenA.lowercase()) { mutableMapOf() }
        s.tokens.getOrPut(tokenB.lowercase()) { mutableMapOf() }
        // A V2 pair orders its two tokens by address.
        val aFirst = tokenA.lowercase() < tokenB.lowercase()
        s.pools[pair.lowercase()] = if (aFirst) Pool(tokenA.lowercase(), tokenB.lowercase(), reserveA, reserveB)
        else Pool(tokenB.lowercase(), tokenA.lowercase(), reserveB, reserveA)
    }

    fun bnbOf(address: String): BigInteger = s.bnb[address.lowercase()] ?: BigInteger.ZERO
    fun tokenOf(token: String, holder: String): BigInteger = s.tokens[token.lowercase()]?.get(holder.lowercase()) ?: BigInteger.ZERO
    fun pool(pair: String): Pool = s.pools.getValue(pair.lowercase())

    /** Mines the waiting transactions. */
    fun mine() { pending.forEach { (h, ok) -> receipts[h] = ok }; pending.clear() }

    /** Serves on [port], in place of any node an earlier app of this JVM left there. */
    fun start(port: Int): ChainNode {
        val key = "stubs.node.$port"
        (System.getProperties()[key] as? HttpServer)?.stop(0)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            System.getProperties()[key] = this
            createContext("/") { ex -> try { synchronized(this@ChainNode) { serve(ex) } } finally { ex.close() } }
            start()
        }
        return this
    }

    fun stop() { server?.stop(0); server = null }

    private fun serve(ex: HttpExchange) {
        if (ex.requestMethod == "GET") {
            val feed = news
            reply(ex, if (ex.requestURI.path == "/news.json" && feed != null) 200 else 503, feed ?: "unavailable")
            return
        }
        val req = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        val out = buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", req["id"] ?: JsonNull)
            try {
                put("result", handle(req["method"]!!.jsonPrimitive.content, req["params"]?.jsonArray ?: JsonArray(emptyList())))
            } catch (e: Exception) {
                put("error", buildJsonObject {
                    // Every failure that is not a Revert gets -32000, unknown methods included,
                    // where geth answers those with -32601.
                    put("code", if (e is Revert) 3 else -32000)
                    put("message", if (e is Revert) "execution reverted: ${e.message}" else e.message ?: "error")
                })
            }
        }
        reply(ex, 200, out.toString())
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.encodeToByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun handle(method: String, p: JsonArray): JsonElement {
        fun str(i: Int) = p[i].jsonPrimitive.content
        // Block-tag parameters are ignored: balances, nonces and calls read the current state. A
        // receipt holds only the hash and status, without the block, gas used and logs a node
        // returns.
        return when (method) {
            "eth_getBalance" -> hex(bnbOf(str(0)))
            "eth_gasPrice" -> hex(gasPrice)
            "eth_getTransactionCount" -> hex(BigInteger.valueOf(s.nonces[str(0).lowercase()] ?: 0))
            "eth_call" -> {
                val call = p[0].jsonObject
                JsonPrimitive(view(call.str("to")!!.lowercase(), call.str("data") ?: "0x"))
            }
            "eth_estimateGas" -> {
                val call = p[0].jsonObject
                val saved = s.copy()
                try {
                    hex(BigInteger.valueOf(apply(call.str("from")!!, call.str("to")!!, call.str("value")?.let(::quantity) ?: BigInteger.ZERO, call.str("data") ?: "0x")))
                } finally {
                    s = saved
                }
            }
            "eth_sendRawTransaction" -> JsonPrimitive(send(str(0)))
            "eth_getTransactionReceipt" -> receipts[str(0).lowercase()]?.let { ok ->
                buildJsonObject { put("transactionHash", str(0)); put("status", if (ok) "0x1" else "0x0") }
            } ?: JsonNull
            else -> throw IllegalArgumentException("the method $method does not exist/is not available")
        }
    }

    private fun send(raw: String): String {
        val tx = TransactionDecoder.decode(raw) as? SignedRawTransaction ?: throw IllegalArgumentException("transaction is not signed")
        val from = tx.from.lowercase()
        if (tx.chainId != chainId) throw IllegalArgumentException("invalid chain id")
        val nonce = s.nonces[from] ?: 0
        // A nonce above the next one is refused here, where a node's transaction pool would queue
        // it until the gap is filled.
        if (tx.nonce.toLong() != nonce) throw IllegalArgumentException(if (tx.nonce.toLong() < nonce) "nonce too low" else "nonce too high")
        if (bnbOf(from) < tx.value + tx.gasLimit * tx.gasPrice) throw IllegalArgumentException("insufficient funds for gas * price + value")
        val hash = Hash.sha3(raw).lowercase()
        val saved = s.copy()
        val (ok, gas) = try {
            val used = apply(from, tx.to, tx.value, tx.data)
            if (used > tx.gasLimit.toLong()) throw Revert("out of gas")
            true to used
        } catch (e: Revert) {
            s = saved
            // A revert costs at most 21000 gas, and so does running past the limit. On chain a
            // revert pays the gas used up to that point, and running out of gas pays the whole
            // limit.
            false to minOf(tx.gasLimit.toLong(), 21_000)
        }
        s.nonces[from] = nonce + 1
        s.bnb[from] = bnbOf(from) - tx.gasPrice * BigInteger.valueOf(gas)
        if (autoMine) receipts[hash] = ok else pending += hash to ok
        return hash
    }

    // — Execution —

    /** Runs a call that changes state; returns the gas it used or throws [Revert]. */
    private fun apply(fromAddr: String, toAddr: String, value: BigInteger, data: String): Long {
        val from = fromAddr.lowercase()
        val to = toAddr.lowercase()
        moveBnb(from, to, value)
        val d = Calldata(data)
        // Any calldata not matched below reverts, even when it is sent to an account that has no
        // code, which a chain would accept as a plain transfer.
        if (d.selector == null) return 21_000
        return when {
            to in s.tokens && d.selector == sel("transfer(address,uint256)") -> {
                moveToken(to, from, d.address(0), d.uint(1)); 51_000
            }
            to in s.tokens && d.selector == sel("approve(address,uint256)") -> {
                s.allowances["$to:$from:${d.address(0)}"] = d.uint(1); 46_000
            }
            to == router.lowercase() && d.selector == sel("swapExactETHForTokensSupportingFeeOnTransferTokens(uint256,address[],address,uint256)") -> {
                // The router holds the BNB it was sent until it trades it.
                val path = d.addresses(1)
                if (path.first() != wbnb.lowercase()) throw Revert("PancakeRouter: INVALID_PATH")
                checkDeadline(d.uint(3))
                s.bnb[to] = bnbOf(to) - value
                val out = swapAlong(path, value)
                if (out < d.uint(0)) throw Revert("PancakeRouter: INSUFFICIENT_OUTPUT_AMOUNT")
                s.tokens.getValue(path.last())[d.address(2)] = tokenOf(path.last(), d.address(2)) + out
                140_000
            }
            to == router.lowercase() && d.selector == sel("swapExactTokensForETHSupportingFeeOnTransferTokens(uint256,uint256,address[],address,uint256)") -> {
                val amountIn = d.uint(0)
                val path = d.addresses(2)
                if (path.last() != wbnb.lowercase()) throw Revert("PancakeRouter: INVALID_PATH")
                checkDeadline(d.uint(4))
                val key = "${path.first()}:$from:$to"
                val allowed = s.allowances[key] ?: BigInteger.ZERO
                if (allowed < amountIn) throw Revert("TransferHelper: TRANSFER_FROM_FAILED")
                s.allowances[key] = allowed - amountIn
                // The tokens go into the pool, whose reserve swapAlong raises.
                moveToken(path.first(), from, to, amountIn)
                s.tokens.getValue(path.first())[to] = tokenOf(path.first(), to) - amountIn
                val out = swapAlong(path, amountIn)
                if (out < d.uint(1)) throw Revert("PancakeRouter: INSUFFICIENT_OUTPUT_AMOUNT")
                s.bnb[d.address(3)] = bnbOf(d.address(3)) + out
                140_000
            }
            else -> throw Revert("no such function")
        }
    }

    private fun checkDeadline(deadline: BigInteger) {
        // The wall clock stands in for the block timestamp the router checks.
        if (deadline < BigInteger.valueOf(System.currentTimeMillis() / 1000)) throw Revert("PancakeRouter: EXPIRED")
    }

    private fun moveBnb(from: String, to: String, value: BigInteger) {
        if (value.signum() == 0) return
        if (bnbOf(from) < value) throw Revert("insufficient balance")
        s.bnb[from] = bnbOf(from) - value
        s.bnb[to] = bnbOf(to) + value
    }

    private fun moveToken(token: String, from: String, to: String, amount: BigInteger) {
        val balances = s.tokens.getValue(token)
        val have = balances[from] ?: BigInteger.ZERO
        if (have < amount) throw Revert("BEP20: transfer amount exceeds balance")
        balances[from] = have - amount
        balances[to] = (balances[to] ?: BigInteger.ZERO) + amount
    }

    private fun poolFor(a: String, b: String) = s.pools.values.firstOrNull { setOf(it.token0, it.token1) == setOf(a, b) }
        ?: throw Revert("PancakeLibrary: no pair")

    /** The amounts at each hop of [path] for [amountIn], with the 0.25 % fee. */
    private fun amountsOut(path: List<String>, amountIn: BigInteger): List<BigInteger> =
        path.zipWithNext().runningFold(amountIn) { amount, (a, b) ->
            val pool = poolFor(a, b)
            val (rIn, rOut) = if (pool.token0 == a) pool.reserve0 to pool.reserve1 else pool.reserve1 to pool.reserve0
            if (amount.signum() <= 0 || rIn.signum() <= 0 || rOut.signum() <= 0) throw Revert("PancakeLibrary: INSUFFICIENT_LIQUIDITY")
            val inWithFee = amount * BigInteger.valueOf(9975)
            inWithFee * rOut / (rIn * BigInteger.valueOf(10_000) + inWithFee)
        }

    /** Trades along [path], moving each pool's reserves; returns what comes out. */
    private fun swapAlong(path: List<String>, amountIn: BigInteger): BigInteger {
        val amounts = amountsOut(path, amountIn)
        path.zipWithNext().forEachIndexed { i, (a, b) ->
            val pool = poolFor(a, b)
            if (pool.token0 == a) { pool.reserve0 += amounts[i]; pool.reserve1 -= amounts[i + 1] }
            else { pool.reserve1 += amounts[i]; pool.reserve0 -= amounts[i + 1] }
        }
        return amounts.last()
    }

    /** A call that only reads. */
    private fun view(to: String, data: String): String {
        val d = Calldata(data)
        val pool = s.pools[to]
        return when {
            to in s.tokens && d.selector == sel("balanceOf(address)") -> words(tokenOf(to, d.address(0)))
            to in s.tokens && d.selector == sel("allowance(address,address)") ->
                words(s.allowances["$to:${d.address(0)}:${d.address(1)}"] ?: BigInteger.ZERO)
            // The third word is the current time, where a pair returns the timestamp of its last
            // reserve update.
            pool != null && d.selector == sel("getReserves()") ->
                words(pool.reserve0, pool.reserve1, BigInteger.valueOf(System.currentTimeMillis() / 1000))
            pool != null && d.selector == sel("token0()") -> words(BigInteger(pool.token0.removePrefix("0x"), 16))
            to == router.lowercase() && d.selector == sel("getAmountsOut(uint256,address[])") -> {
                val amounts = amountsOut(d.addresses(1), d.uint(0))
                words(BigInteger.valueOf(32), BigInteger.valueOf(amounts.size.toLong()), *amounts.toTypedArray())
            }
            to == pinkLock.lowercase() && d.selector == sel("getLockById(uint256)") -> {
                val l = locks[d.uint(0).toLong()] ?: throw Revert("Invalid lock id")
                // One dynamic tuple: its offset, then id, token, owner, amount, lockDate, tgeDate,
                // tgeBps, cycle, cycleBps, unlockedAmount, the description's offset and its length.
                words(
                    BigInteger.valueOf(32), BigInteger.valueOf(l.id), BigInteger(l.token.removePrefix("0x"), 16),
                    BigInteger(l.owner.removePrefix("0x"), 16), l.amount, BigInteger.valueOf(l.lockDate),
                    BigInteger.valueOf(l.unlockDate), BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO,
                    BigInteger.valueOf(11 * 32), BigInteger.ZERO,
                )
            }
            // A contract without code, or a function it doesn't have, returns nothing.
            else -> "0x"
        }
    }

    /** ABI calldata: a 4-byte selector and 32-byte words. */
    private class Calldata(data: String) {
        private val hex = data.removePrefix("0x")
        val selector = if (hex.length >= 8) "0x" + hex.take(8) else null
        private fun word(i: Int) = hex.substring(8 + i * 64, 8 + (i + 1) * 64)
        fun uint(i: Int) = BigInteger(word(i), 16)
        fun address(i: Int) = "0x" + word(i).takeLast(40).lowercase()
        fun addresses(i: Int): List<String> {
            val at = uint(i).toInt() / 32
            return (1..uint(at).toInt()).map { address(at + it) }
        }
    }

    private fun sel(signature: String) = Hash.sha3String(signature).take(10)
    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.content
    private fun quantity(hex: String) = BigInteger(hex.removePrefix("0x").ifEmpty { "0" }, 16)
    private fun hex(v: BigInteger) = JsonPrimitive("0x" + v.toString(16))
    private fun words(vararg v: BigInteger) = "0x" + v.joinToString("") { it.toString(16).padStart(64, '0') }
}
