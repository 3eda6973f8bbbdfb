/*
 * Wraps the companion screen body in a Material Surface filled with the theme background colour,
 * as an object that can be passed anywhere a `@Composable () -> Unit` is expected. The constructor
 * captures the screen's state, and invoke hands every value, unchanged, to
 * CompanionScreenBodyContent. State holders are passed as objects rather than read values, so the
 * body reads their current values when it composes. The MutableState ones also let the body write
 * back into the caller's state.
 */
package dev.companion.mobile

import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import kotlinx.coroutines.CoroutineScope

/**
 * active, plan and amendTask are plain values fixed when this object is built, unlike the State
 * holders, so later changes to them reach the body only through a new instance.
 */
internal class CompanionScreenSurfaceContent(
    private val quotedObservations: State<List<String>>,
    private val vm: ChatViewModel,
    private val observationRows: State<Map<String, org.json.JSONObject>>,
    private val images: State<List<String>>,
    private val active: MessageItem?,
    private val imagePreview: androidx.compose.runtime.MutableState<String?>,
    private val plan: org.json.JSONObject?,
    private val amendTarget: State<String?>,
    private val amendTask: org.json.JSONObject?,
    private val photoPicker: androidx.activity.compose.ManagedActivityResultLauncher<PickVisualMediaRequest, android.net.Uri?>,
    private val orderSong: androidx.compose.runtime.MutableState<Boolean>,
    private val draft: androidx.compose.runtime.MutableState<String>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val busy: State<Boolean>,
    private val composerFocused: androidx.compose.runtime.MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The bare Modifier adds no size, padding or click handling here, so any layout comes from
        // the caller or the body.
        Surface(
            modifier = Modifier,
            color = MaterialTheme.colorScheme.background,
        ) {
            // Each argument is passed by name under the same identifier, so a new screen input
            // must be added both to this constructor and to this call.
            CompanionScreenBodyContent(
                quotedObservations = quotedObservations,
                vm = vm,
                observationRows = observationRows,
                images = images,
                active = active,
                imagePreview = imagePreview,
                plan = plan,
                amendTarget = amendTarget,
                amendTask = amendTask,
                photoPicker = photoPicker,
                orderSong = orderSong,
                draft = draft,
                scope = scope,
                listState = listState,
                busy = busy,
                composerFocused = composerFocused,
            )
        }
    }
}
