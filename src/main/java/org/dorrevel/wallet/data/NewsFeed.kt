/*
 * Serializable wrapper holding a feed's list of news entries.
 */
package org.dorrevel.wallet.data

import kotlinx.serialization.Serializable

@Serializable
data class NewsFeed(val items: List<NewsItem>)
