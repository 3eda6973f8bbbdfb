/*
 * Opens the preview for one image by storing its id behind a "local:" prefix.
 */
package dev.companion.mobile

import androidx.compose.runtime.MutableState

class SetImagePreviewAction(private val id: String, private val imagePreview: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        imagePreview.value = "local:$id"
    }
}
