/*
 * Callable wrapper that forwards each invocation to the view model's lookNow.
 */
package dev.companion.mobile

private class LookNowAction(private val vm: ChatViewModel) : () -> Unit {
    override fun invoke() {
        vm.lookNow()
    }
}
