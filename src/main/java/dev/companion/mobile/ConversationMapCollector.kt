/*
 * Decrypts each conversation row's payload with the repository cipher and forwards a list of items
 * carrying the row id, decoded title and update time.
 */
package dev.companion.mobile

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class ConversationMapCollector(
    private val repository: ChatRepository,
    private val collector: FlowCollector<List<ConversationItem>>,
) : FlowCollector<List<LocalConversation>> {
    override suspend fun emit(value: List<LocalConversation>) {
        collector.emit(value.map { row ->
            val decoded = JSONObject(repository.cipher.open(row.payload))
            ConversationItem(row.id, decoded.getString("title"), row.updatedAt)
        })
    }
}
