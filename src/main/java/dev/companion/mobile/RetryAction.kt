/*
 * Callback that asks the view model to retry its captured message when invoked.
 */
package dev.companion.mobile

internal class RetryAction(
    private val viewModel: ChatViewModel,
    private val message: MessageItem
) :()->Unit{
    override fun invoke() { viewModel.retry(message) }
}
