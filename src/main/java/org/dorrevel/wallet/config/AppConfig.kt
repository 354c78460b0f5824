/*
 * Loads the wallet's settings from the bundled JSON asset and validates them before use. load
 * reads the asset text and passes it to parse. parse decodes it, then requires exactly one active
 * token and at least one RPC URL, so activeToken's single() call does not throw for a config that
 * came from parse.
 */
package org.dorrevel.wallet.config

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Application configuration read from the bundled app_config.json asset:
 * chain settings, contract addresses, links and the token list.
 */
@Serializable
data class AppConfig(
    val chainId: Long,
    val rpcUrls: List<String>,
    val explorerUrl: String,
    val wbnb: String,
    val pancakeRouterV2: String,
    val bnbUsdPair: String,
    val pinkLockContract: String,
    val newsFeedUrl: String,
    val links: Links,
    val tokens: List<TokenConfig>,
) {
    /** The single token marked active. */
    val activeToken: TokenConfig get() = tokens.single { it.isActive }

    companion object {
        /**
         * Keys in the JSON that AppConfig has no field for are skipped instead of failing
         * decoding.
         */
        private val json = Json { ignoreUnknownKeys = true }

        fun load(context: Context): AppConfig {
            val text = context.assets.open("app_config.json")
                .bufferedReader()
                .use { it.readText() }
            return parse(text)
        }

        fun parse(text: String): AppConfig {
            val config = json.decodeFromString<AppConfig>(text)
            val activeCount = config.tokens.count { it.isActive }
            // Zero or several active tokens throw IllegalArgumentException; two active tokens, for
            // example, report "(found 2)".
            require(activeCount == 1) {
                "app_config.json must mark exactly one token isActive=true " +
                    "(found $activeCount)"
            }
            require(config.rpcUrls.isNotEmpty()) { "app_config.json needs at least one RPC URL" }
            return config
        }
    }
}
