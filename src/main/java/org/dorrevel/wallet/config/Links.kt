/*
 * Serializable record of three link strings: website, Telegram and Facebook.
 */
package org.dorrevel.wallet.config

import kotlinx.serialization.Serializable

@Serializable
data class Links(
    val website: String,
    val telegram: String,
    val facebook: String
)
