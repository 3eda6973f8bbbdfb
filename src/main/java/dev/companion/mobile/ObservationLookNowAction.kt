/*
 * Forwards each invocation to the view model's lookNow, holding no other state.
 */
package dev.companion.mobile

private class ObservationLookNowAction(private val vm: ChatViewModel) : () -> Unit {
    override fun invoke() {
        vm.lookNow()
    }
}
