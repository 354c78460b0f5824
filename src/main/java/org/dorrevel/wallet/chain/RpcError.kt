package org.dorrevel.wallet.chain

/** A node-returned JSON-RPC error (e.g. a reverted eth_call or insufficient funds for gas). */
class RpcError(val code: Int, message: String) : Exception(message)
