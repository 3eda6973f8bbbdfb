/*
 * Pairs a piece of text with a kind string that labels it.
 */
package dev.companion.mobile

data class SceneTextBlock(val kind: String, val text: String)
