/*
 * Picks the composer hint: amend mode wins over song mode, which wins over the default prompt, so
 * an amend target hides the song hint even while orderSong is true.
 */
package dev.companion.mobile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

class OrderSongPlaceholder(
    private val amendTarget: State<String?>,
    private val orderSong: MutableState<Boolean>,
) {
@Composable
operator fun invoke() {
    Text(
        when {
            amendTarget.value != null -> "补充文字要求…"
            orderSong.value -> "输入歌名…"
            else -> "想和小安说什么…"
        },
        fontSize = 15.sp,
    )
}
}
