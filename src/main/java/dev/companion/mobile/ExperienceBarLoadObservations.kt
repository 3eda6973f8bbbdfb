/*
 * Suspend callable that asks the view model's repository to reload observations.
 */
package dev.companion.mobile

internal class ExperienceBarLoadObservations(private val vm: ChatViewModel) : suspend () -> Unit {
    override suspend fun invoke() {
        vm.repository.loadObservations()
    }
}
