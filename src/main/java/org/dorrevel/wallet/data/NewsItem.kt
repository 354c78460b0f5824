/*
 * Serializable news entry; a missing link decodes as null.
 */
package org.dorrevel.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class NewsItem(
    val id: String,
    val date: String,
    val title: String,
    val body: String,
    val link: String? = null,
)
