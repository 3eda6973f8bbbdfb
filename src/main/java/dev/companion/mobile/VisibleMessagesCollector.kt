/*
 * Turns each emitted list of stored message rows into message items, in the same order, hiding
 * those whose status is "deleted".
 */
package dev.companion.mobile

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class VisibleMessagesCollector(
    private val repository: ChatRepository,
    private var previous: Map<LocalMessage, MessageItem>,
    private val collector: FlowCollector<List<MessageItem>>,
) : FlowCollector<List<LocalMessage>> {
    override suspend fun emit(value: List<LocalMessage>) {
        // Reuse already decrypted items for rows seen in the previous emission.
        previous = value.associateWith { row ->
            previous[row] ?: messageItem(JSONObject(repository.cipher.open(row.payload)))
        }
        collector.emit(previous.values.filterNot { it.status == "deleted" })
    }
}
