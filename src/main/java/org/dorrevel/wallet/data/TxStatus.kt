/*
 * Defines the three values a TxRecord's status field can hold.
 */
package org.dorrevel.wallet.data

enum class TxStatus { PENDING, CONFIRMED, FAILED }
