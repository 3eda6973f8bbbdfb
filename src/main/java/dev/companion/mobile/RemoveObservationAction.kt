/*
 * Wraps vm.removeObservation for one observation id as a no-argument callback.
 */
package dev.companion.mobile

class RemoveObservationAction(private val vm: ChatViewModel, private val id: String) : () -> Unit {
    override fun invoke() {
        vm.removeObservation(id)
    }
}
