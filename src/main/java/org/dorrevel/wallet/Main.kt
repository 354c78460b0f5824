/*
 * Serializable singleton navigation key that identifies the Main destination.
 */
package org.dorrevel.wallet

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Being a data object gives one shared instance, equality and readable toString.
 */
@Serializable
data object Main : NavKey
