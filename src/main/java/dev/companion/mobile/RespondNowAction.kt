/*
 * Posts a respond-now request only when a conversation id exists, then refreshes the repository
 * state either way.
 */
package dev.companion.mobile

internal class RespondNowAction(
    private val conversationId: String?,
    private val model: ChatViewModel,
) {
    suspend operator fun invoke() {
        conversationId?.let {
            model.repository.api.json("POST", "/api/v1/conversations/$it/respond-now")
        }
        model.repository.refreshState()
    }
}
