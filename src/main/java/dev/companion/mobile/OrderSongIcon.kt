/*
 * Draws the song icon, tinted primary while orderSong is true and onSurfaceVariant otherwise.
 * Reading the state during composition updates the tint whenever the flag toggles.
 */
package dev.companion.mobile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class OrderSongIcon(private val orderSong: MutableState<Boolean>) {
@Composable
operator fun invoke() {
    Icon(
        Icons.Outlined.MusicNote,
        contentDescription = "现场点歌",
        tint = if (orderSong.value) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
    )
}
}
