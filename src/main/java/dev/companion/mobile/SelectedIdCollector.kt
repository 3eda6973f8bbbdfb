/*
 * Copies every emitted id, null included, into the view model's selectedId.
 */
package dev.companion.mobile

import kotlinx.coroutines.flow.FlowCollector

internal class SelectedIdCollector(
    private val model: ChatViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        model.selectedId.value = value
    }
}
