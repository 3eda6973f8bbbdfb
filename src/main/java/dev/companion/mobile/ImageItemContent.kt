/*
 * Draws one attached image in a lazy row as a 72 dp thumbnail with a small round close button over
 * its top-right corner. The item index selects a path from items. Tapping the thumbnail stores
 * that path in imagePreview, and tapping the button asks the view model to remove it.
 */
package dev.companion.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ImageItemContent(
    private val items: List<String>,
    private val vm: ChatViewModel,
    private val imagePreview: androidx.compose.runtime.MutableState<String?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, itemIndex: Int) {
        // items[itemIndex] throws when the index is out of range, so the item count given to the
        // lazy list must equal items.size.
        val image = items[itemIndex]
        Box {
            // The id is the path with a "local:" prefix, for example "local:a.jpg" for image
            // "a.jpg", and is passed along with the view model's repository.
            PrivateImage(
                repository = vm.repository,
                id = "local:$image",
                modifier = Modifier.size(72.dp),
                onClick = { imagePreview.value = image },
            )
            // It comes after the thumbnail in the Box, so it is drawn above it.
            IconButton(
                onClick = { vm.removeImage(image) },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(24.dp)
                    .background(MaterialTheme.colorScheme.surface, CircleShape),
            ) {
                Icon(Icons.Filled.Close, contentDescription = null)
            }
        }
    }
}
