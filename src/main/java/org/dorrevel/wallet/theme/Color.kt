/*
 * Defines fixed, fully opaque ARGB colour constants; most of them feed the dark Material colour
 * scheme built in Theme.kt.
 */
package org.dorrevel.wallet.theme

import androidx.compose.ui.graphics.Color

// Navy scale.
val Navy950 = Color(0xFF061122)
val Navy900 = Color(0xFF0A1A33)
val Navy800 = Color(0xFF10264A)
val Navy700 = Color(0xFF1A3563)

// Gold scale.
val Gold = Color(0xFFD9A93E)
val GoldLight = Color(0xFFF3D88E)

// Semantic.
val Ruby = Color(0xFFC0223F)
val Mist = Color(0xFFB8C4D8)
val Positive = Color(0xFF3FBF7F)
val Warning = Color(0xFFE8A23A)
