package dev.companion.mobile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders the top bar and, under it, a status line. Dialog flags are only set to true here;
 * something else must reset them.
 */
@OptIn(ExperimentalMaterial3Api::class)
class CompanionTopBar(
    private val mode: State<String>,
    private val vm: ChatViewModel,
    private val showProfile: MutableState<Boolean>,
    private val connection: State<String>,
    private val playback: State<SpeechPlayback>,
    private val showWork: MutableState<Boolean>,
    private val showSearch: MutableState<Boolean>,
    private val showSettings: MutableState<Boolean>,
) {
@Composable
operator fun invoke() {
    // Stacks the status line below the bar, so it only takes space while not connected.
    Column(Modifier) {
    TopAppBar(
        title = {
            companionTopBarTitle(
                mode = mode,
                conversationTitle = vm::loadedConversationTitle,
                companionName = vm::companionName,
            )
        },
        navigationIcon = {
            // The slot is a Box, so the three pieces are laid out in a row of their own.
            Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = vm::showConversationList) {
                Icon(Icons.Rounded.Menu, contentDescription = "会话列表", tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton(onClick = { showProfile.value = true }) {
                // Shows just the first character of the name; an empty name gives an empty button
                // label.
                val name = vm.companionName()
                Text(
                    name.take(1),
                    fontWeight = FontWeight.ExtraBold,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 13.sp,
                )
            }
            val status = connection.value
            val isConnected = status.contains("已连接")
            val dotColor = if (isConnected) com.companion.ui.theme.BrandGreen else com.companion.ui.theme.BrandAmber
            val dotDesc = when {
                // Branch order matters: the first matching substring wins, so a status containing
                // both "连接中" and "网络" reads as connecting. The dot is green only when the status
                // contains "已连接"; every other state, including connecting, is amber.
                status.contains("连接中") -> "连接中"
                status.contains("网络") -> "网络异常"
                status.contains("密钥") -> "密钥错误"
                isConnected -> "已连接"
                else -> "未连接"
            }
            PresenceDot(color = dotColor, label = dotDesc)
            }
        },
        actions = {
            AnimatedVisibility(playback.value.phase in listOf("loading", "playing")) {
                // The button stays visible while speech is loading or playing but can only be
                // pressed while playing.
                val enabled = playback.value.phase == "playing"
                IconButton(onClick = vm::stopSpeechPlayback, enabled = enabled) {
                    Icon(Icons.Filled.VolumeUp, contentDescription = "停止语音播放", tint = MaterialTheme.colorScheme.primary)
                }
            }
            IconButton(onClick = { showWork.value = true }) {
                Icon(Icons.Outlined.AutoAwesome, contentDescription = "陪我一起", tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton(onClick = { showSearch.value = true }) {
                Icon(Icons.Outlined.Search, contentDescription = "搜索", tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton(onClick = { showSettings.value = true }) {
                Icon(Icons.Outlined.Settings, contentDescription = "设置", tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.background,
            actionIconContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
    )
    // Status line, shown only while not connected
    if (connection.value != "已连接") {
        // This check is exact equality, while the dot uses a substring match. A status that
        // contains "已连接" plus other text gives a green dot and still shows this line.
        Text(
            connection.value, Modifier.fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 4.dp)
                .testTag("companion-state"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
        )
    }
    }
}
}

/**
 * The companion's name, and under it the open conversation's title, marked while in together mode.
 */
@Composable
fun companionTopBarTitle(mode: State<String>, conversationTitle: () -> String, companionName: () -> String) {
    Column {
        Text(companionName(), fontWeight = FontWeight.Bold, fontSize = 16.sp, maxLines = 1)
        val title = conversationTitle()
        val subtitle = listOfNotNull(title.takeIf(String::isNotBlank), "相伴中".takeIf { mode.value == "together" }).joinToString(" · ")
        if (subtitle.isNotEmpty()) {
            Text(
                subtitle,
                modifier = Modifier.testTag("conversation-title"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Connection dot; the label is read out in place of the colour. */
@Composable
fun PresenceDot(color: Color, label: String) {
    Box(
        Modifier
            .padding(end = 4.dp)
            .size(8.dp)
            .background(color, CircleShape)
            .semantics { contentDescription = label }
            .testTag("presence-dot"),
    )
}
