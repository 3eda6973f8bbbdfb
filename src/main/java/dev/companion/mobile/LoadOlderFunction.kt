/*
 * Callback that forwards each invocation to the view model's loadOlder.
 */
package dev.companion.mobile

internal class LoadOlderFunction(private val viewModel: ChatViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.loadOlder()
  }
}
