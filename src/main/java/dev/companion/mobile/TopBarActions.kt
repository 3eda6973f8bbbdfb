package dev.companion.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Top bar action icons. Each icon only sets a flag or calls the view model; the screens they open
 * are shown elsewhere.
 */
private class TopBarActions(private val vm: ChatViewModel, private val playbackState: State<SpeechPlayback>, private val showWorkState: MutableState<Boolean>, private val showSearchState: MutableState<Boolean>, private val showSettingsState: MutableState<Boolean>) : @Composable RowScope.() -> Unit {
    @Composable override fun RowScope.invoke() {
        // The stop button is present only while speech is loading or playing. Any other phase
        // hides it.
        if (playbackState.value.phase in listOf("loading", "playing")) IconButton(onClick = { vm.repository.speech.stop() }, modifier = Modifier.testTag("stop-voice")) { StopIcon() }
        IconButton(onClick = { showWorkState.value = true }) { WorkIcon() }
        IconButton(onClick = { showSearchState.value = true }) { SearchIcon() }
        // Settings opens together with a config reload.
        IconButton(onClick = { showSettingsState.value = true; vm.loadConfig() }) { SettingsIcon() }
    }
}
