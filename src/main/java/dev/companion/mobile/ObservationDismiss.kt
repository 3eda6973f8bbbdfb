package dev.companion.mobile

/**
 * Takes the observation with the given id out of the quotes for the next message.
 */
internal class ObservationDismiss(private val vm: ChatViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        vm.removeQuotedObservation(id)
    }
}
