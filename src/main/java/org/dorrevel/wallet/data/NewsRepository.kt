package org.dorrevel.wallet.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Request
import org.dorrevel.wallet.chain.RpcClient

/**
 * Fetches the news feed via the shared HTTP client, parses it, and caches the
 * last good payload. When loading fails, the last cached payload is served
 * instead. [Result.fromCache] indicates the set is stale.
 */
class NewsRepository(
    context: Context,
    private val url: String,
) {
    data class Result(val items: List<NewsItem>, val fromCache: Boolean)

    private val cache: File = context.cacheDir.resolve("news.json")
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun load(): Result = withContext(Dispatchers.IO) {
        try {
            // HTTP errors, a null body and parse errors all throw here, so each one falls back to
            // the cache.
            val body = RpcClient.defaultHttp.newCall(Request.Builder().url(url).build())
                .execute().use { resp ->
                    require(resp.isSuccessful) { "HTTP ${resp.code}" }
                    resp.body!!.string()
                }
            val feed = json.decodeFromString<NewsFeed>(body)
            // Written only after the body parses, so the cache never holds a payload that would
            // fail to decode.
            cache.writeText(body)
            Result(feed.items.sortedByDescending { it.date }, fromCache = false)
        } catch (e: Exception) {
            if (cache.exists()) {
                // If the cached copy fails to parse, that error escapes in place of the network
                // one.
                val feed = json.decodeFromString<NewsFeed>(cache.readText())
                Result(feed.items.sortedByDescending { it.date }, fromCache = true)
            } else {
                // With no cache, the original failure reaches the caller.
                throw e
            }
        }
    }
}
