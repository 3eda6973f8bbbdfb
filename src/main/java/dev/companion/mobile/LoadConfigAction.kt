/*
 * Asks the view model to load its configuration, then sets showProfile to true, always in that
 * order.
 */
package dev.companion.mobile

import androidx.compose.runtime.MutableState

internal class LoadConfigAction(
    private val viewModel: ChatViewModel,
    private val showProfile: MutableState<Boolean>
) :()->Unit{
    override fun invoke() {
        viewModel.loadConfig()
        showProfile.value = true
    }
}
