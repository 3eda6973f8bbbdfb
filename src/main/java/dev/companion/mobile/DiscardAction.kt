/*
 * Callback that asks the view model to discard its captured message when invoked.
 */
package dev.companion.mobile

internal class DiscardAction(
    private val viewModel: ChatViewModel,
    private val message: MessageItem
) :()->Unit{
    override fun invoke() { viewModel.discard(message) }
}
