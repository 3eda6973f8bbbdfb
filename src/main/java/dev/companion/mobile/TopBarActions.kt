/*
 * Supplies the top bar's action buttons. Each button writes one caller-owned flag or calls into
 * the view model. The stop button appears only while playbackState reports speech loading or
 * playing.
 */
package dev.companion.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

private class TopBarActions(private val vm: ChatViewModel, private val playbackState: State<SpeechPlayback>, private val showWorkState: MutableState<Boolean>, private val showSearchState: MutableState<Boolean>, private val showSettingsState: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable override fun invoke(scope: RowScope) {
        // The phase must be exactly "loading" or "playing". Any other string hides the stop
        // button, leaving three buttons instead of four.
        if (playbackState.value.phase in listOf("loading", "playing")) IconButton(onClick = { vm.repository.speech.stop() }, modifier = Modifier.testTag("stop-voice")) { StopIcon() }
        IconButton(onClick = { showWorkState.value = true }) { WorkIcon() }
        IconButton(onClick = { showSearchState.value = true }) { SearchIcon() }
        // Raises the settings flag and then asks the view model to load config. The avatar makes
        // the same call when it opens the profile.
        IconButton(onClick = { showSettingsState.value = true; vm.loadConfig() }) { SettingsIcon() }
    }
}

/**
 * Each icon's contentDescription is the text that screen readers announce for its button.
 */
@Composable
fun StopIcon() = Icon(Icons.Outlined.StopCircle, contentDescription = "停止语音播放")

@Composable
fun WorkIcon() = Icon(Icons.Outlined.AutoAwesome, contentDescription = "陪我一起")

@Composable
fun SearchIcon() = Icon(Icons.Outlined.Search, contentDescription = "搜索")

@Composable
fun SettingsIcon() = Icon(Icons.Outlined.Settings, contentDescription = "设置")
