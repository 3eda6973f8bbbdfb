/*
 * Adapts a flow of stored conversation lists into conversation items; each collect runs one
 * collection of the source, decoding through ConversationMapCollector.
 */
package dev.companion.mobile

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationMapFlow(
    private val source: Flow<List<LocalConversation>>,
    private val repository: ChatRepository,
) : Flow<List<ConversationItem>> {
    override suspend fun collect(collector: FlowCollector<List<ConversationItem>>) =
        source.collect(ConversationMapCollector(repository, collector))
}
