/*
 * When invoked, stores the captured message as the version target in shared Compose state.
 */
package dev.companion.mobile

import androidx.compose.runtime.MutableState

internal class VersionTargetSetter(
    private val message: MessageItem,
    private val versionTarget: MutableState<MessageItem?>
) :()->Unit{
    override fun invoke() { versionTarget.value = message }
}
