package dev.companion.mobile

import androidx.compose.runtime.MutableState

internal class ImagePreviewSetter(private val imagePreview: MutableState<String?>) : (String) -> Unit{
    /**
     * Replaces any earlier preview URL; this setter never clears it to null.
     */
    override fun invoke(url: String) { imagePreview.value = url }
}
