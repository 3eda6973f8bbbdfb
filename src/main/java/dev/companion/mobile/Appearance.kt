/*
 * Immutable wallpaper display settings: an optional image, a dim level and a fit flag.
 */
package dev.companion.mobile

import android.graphics.Bitmap

data class Appearance(
    val wallpaper: Bitmap? = null,
    val dim: Float = 0.28f,
    val fit: Boolean = false,
)
