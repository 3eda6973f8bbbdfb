/*
 * Awaits the next socket text and reports closure as a result rather than throwing.
 */
package dev.companion.mobile

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult

private suspend fun ChatRepository.receiveNext(messages: Channel<String>): ChannelResult<String> = messages.receiveCatching()
