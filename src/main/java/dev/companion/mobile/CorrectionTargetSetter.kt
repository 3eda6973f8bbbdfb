/*
 * When invoked, stores the captured message as the correction target in shared Compose state.
 */
package dev.companion.mobile

import androidx.compose.runtime.MutableState

internal class CorrectionTargetSetter(
    private val message: MessageItem,
    private val correctionTarget: MutableState<MessageItem?>
) :()->Unit{
    override fun invoke() { correctionTarget.value = message }
}
