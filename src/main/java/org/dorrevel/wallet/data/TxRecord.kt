/*
 * Holds one serializable transaction entry; from, to and amount default to empty strings when
 * absent.
 */
package org.dorrevel.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class TxRecord(
    val hash: String,
    val timeMs: Long,
    val kind: String,
    val summary: String,
    val status: TxStatus,
    val from: String = "",
    val to: String = "",
    val amount: String = ""
)
