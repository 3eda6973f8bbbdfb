/*
 * Collects the message row flow into the given collector through a VisibleMessagesCollector whose
 * cache starts empty, so each call decrypts every row on its first emission.
 */
package dev.companion.mobile

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class VisibleMessagesLambda(
    private val repository: ChatRepository,
    private val rows: Flow<List<LocalMessage>>,
) {
    suspend operator fun invoke(collector: FlowCollector<List<MessageItem>>) =
        rows.collect(
            VisibleMessagesCollector(
                repository = repository,
                previous = emptyMap(),
                collector = collector,
            )
        )
}
