/*
 * Declares four levels whose ordinals run OK, NOTICE, HIGH, BLOCKED.
 */
package org.dorrevel.wallet.chain

enum class ImpactLevel { OK, NOTICE, HIGH, BLOCKED }
