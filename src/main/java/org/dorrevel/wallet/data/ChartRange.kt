/*
 * Three chart spans, each pairing a label with its length in milliseconds and whole days.
 */
package org.dorrevel.wallet.data

enum class ChartRange(val label: String, val millis: Long, val coingeckoDays: Int) {
    DAY("24h", 24 * 60 * 60 * 1000L, 1),
    WEEK("7d", 7 * 24 * 60 * 60 * 1000L, 7),
    MONTH("30d", 30 * 24 * 60 * 60 * 1000L, 30),
}
