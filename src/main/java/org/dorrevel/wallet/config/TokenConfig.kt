/*
 * Serializable token settings; pinkLockId and coingeckoId default to null, so decoded input may
 * omit them.
 */
package org.dorrevel.wallet.config

import kotlinx.serialization.Serializable

@Serializable
data class TokenConfig(
    val symbol: String,
    val name: String,
    val contractAddress: String,
    val decimals: Int,
    val pairAddress: String,
    val isActive: Boolean,
    val pinkLockId: Long? = null,
    val coingeckoId: String? = null
)
