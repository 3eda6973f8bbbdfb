package dev.companion.mobile

import androidx.compose.runtime.MutableState

internal class ImagePreviewSetter(private val imagePreview: MutableState<String?>) : (String) -> Unit{
    /**
     * Replaces any earlier preview id; this setter never clears it to null.
     */
    override fun invoke(id: String) { imagePreview.value = id }
}
