/*
 * Renders voice-reply controls from two observed repository states: the voice settings JSON and
 * the speech player's state. VoiceMessageAction reads both to decide whether a message offers a
 * read-aloud button and which label it shows. VoiceSettingsPanel writes the enabled flag to the
 * server, stores the reply as the new settings and then calls the speech sync.
 */
package dev.companion.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.json.JSONObject

@Composable
fun VoiceMessageAction(message: MessageItem, repository: ChatRepository, dismiss: () -> Unit) {
    // optBoolean treats a missing "enabled" as on but a missing "configured" as off, so an empty
    // settings object hides the action.
    val settings by repository.voiceSettings.collectAsStateWithLifecycle()
    val speech by repository.speech.state.collectAsStateWithLifecycle()
    // Only completed assistant replies get the action; "together" scenes need at least one dialogue block.
    val visible = settings.optBoolean("enabled", true) &&
        settings.optBoolean("configured") &&
        message.role == "assistant" &&
        message.status == "completed" &&
        (message.mode != "together" || scenePassage(message).any { it.kind == "dialogue" })
    if (visible) {
        // Playback of a different message, or an idle or finished phase, still shows the read
        // label.
        val active = speech.messageId == message.id && speech.phase in listOf("loading", "playing")
        // dismiss runs after toggle on every click, whichever label was shown.
        TextButton(
            onClick = {
                repository.speech.toggle(message)
                dismiss()
            },
            modifier = Modifier.fillMaxWidth().testTag("speech-${message.id}")
        ) { Text(if (active) "停止语音" else "朗读这条") }
    }
}

@Composable
fun VoiceSettingsPanel(vm: ChatViewModel) {
    val settings by vm.repository.voiceSettings.collectAsStateWithLifecycle()
    Text("小安 · 原声日常", modifier = Modifier.testTag("voice-xiaoan"), style = MaterialTheme.typography.titleMedium)
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("语音回复", Modifier.weight(1f))
        // The same default of true as in VoiceMessageAction keeps the switch consistent with the
        // action's visibility.
        Switch(
            checked = settings.optBoolean("enabled", true),
            onCheckedChange = { enabled ->
                vm.execute(true) {
                    // The server's response replaces the whole settings object, so every collector
                    // recomposes from what the server returned, not from the local switch value.
                    vm.repository.voiceSettings.value = vm.repository.api.json(
                        "PUT", "/api/v1/settings/voice", JSONObject().put("enabled", enabled)
                    )
                    // sync is called only after the new settings value has been stored.
                    vm.repository.speech.sync()
                }
            }
        )
    }
    Text(
        "小安会在当前设备说出回复。长按一条消息可重新朗读，发送新消息会打断播放。",
        style = MaterialTheme.typography.bodySmall
    )
}
