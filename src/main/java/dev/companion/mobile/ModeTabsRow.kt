/*
 * Renders a two-tab mode switch. Each tab takes its fill, shadow, label colour and selected
 * semantics from modeState. A tap only asks the view model to change mode, so the highlight moves
 * when modeState changes.
 */
package dev.companion.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ModeTabsRow(
    private val modeState: State<String>,
    private val vm: ChatViewModel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Inside the 148dp cap and 3dp padding, each tab gets weight 1f, so at full width the two
        // tabs get (148 - 6) / 2 = 71dp apiece.
        Row(
            modifier = Modifier
                .widthIn(max = 148.dp)
                .background(
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.70f),
                    RoundedCornerShape(24.dp)
                )
                .padding(3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The first string is the mode key. It is compared with modeState, passed to
            // changeMode and used in test tags such as "view-message". The second string is the
            // label shown on the tab.
            listOf("message" to "消息", "together" to "相伴").forEach { (mode, label) ->
                val selected = modeState.value == mode
                // The active tab is an opaque surface with a 1dp shadow. The other tab is
                // transparent, so the row's tinted pill shows through it.
                Surface(
                    onClick = {
                        if (modeState.value != mode) {
                            vm.changeMode(mode)
                        }
                    },
                    shape = RoundedCornerShape(21.dp),
                    color = if (selected) {
                        MaterialTheme.colorScheme.surface
                    } else {
                        Color.Transparent
                    },
                    shadowElevation = if (selected) 1.dp else 0.dp,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("view-$mode")
                        .semantics {
                            // Marks the active tab as selected for accessibility services and UI
                            // tests.
                            this.selected = modeState.value == mode
                        }
                ) { ModeTabContent(mode, label, modeState) }
            }
        }
    }
}

/** One tab's label, in the primary colour while its mode is on. */
@Composable
fun ModeTabContent(mode: String, label: String, modeState: State<String>) {
    // The label is centred over the tab's full width, so it sits in the middle of the tab whatever
    // its length.
    Text(
        label,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        color = if (modeState.value == mode) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
}
