/*
 * Draws the header avatar with a connection dot. AvatarWithStatus is a composable function object
 * over a view model and two caller-owned states, and reading them in invoke redraws it when they
 * change.
 */
package dev.companion.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class AvatarWithStatus(private val vm: ChatViewModel, private val showProfileState: MutableState<Boolean>, private val connectionState: State<String>) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // The 30dp avatar sits at this 38dp box's default top-start, so the 10dp dot pinned
        // bottom-end spans 28 to 38dp and overlaps only the avatar's corner. The dot's first
        // background is drawn before the 2dp padding, so it forms a ring around a 6dp coloured
        // centre.
        Box(Modifier.padding(start = 14.dp, end = 7.dp).size(38.dp)) {
            // A tap loads config and then sets the profile flag. The dot below is green only for
            // the exact string "已连接" and amber for anything else.
            ChatAvatar("安") { vm.loadConfig(); showProfileState.value = true }
            // Connection status dot in the avatar's bottom-end corner
            Box(Modifier.align(Alignment.BottomEnd).size(10.dp).background(MaterialTheme.colorScheme.background, CircleShape).padding(2.dp).background(if (connectionState.value == "已连接") com.companion.ui.theme.BrandGreen else com.companion.ui.theme.BrandAmber, CircleShape))
        }
    }
}

/** A round avatar showing text, usually the name's first character. */
@Composable
fun ChatAvatar(text: String, onClick: () -> Unit) {
    Box(
        Modifier
            .size(30.dp)
            .background(MaterialTheme.colorScheme.primaryContainer, CircleShape)
            .clickable(onClickLabel = "查看资料", onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.Bold, fontSize = 14.sp)
    }
}
