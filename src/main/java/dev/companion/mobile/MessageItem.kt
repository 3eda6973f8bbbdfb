/*
 * One chat message as a data class: identity, its seq number within the conversation, role, text,
 * delivery status, and optional links and extras.
 */
package dev.companion.mobile

/**
 * Only the first ten fields are required; a plain item is non-local, mode "message", a single
 * segment at index 0, with no extras.
 */
data class MessageItem(
    val id: String,
    val conversationId: String,
    val seq: Int,
    val role: String,
    val content: String,
    val status: String,
    val error: String?,
    val parentId: String?,
    val attachments: List<String>,
    val createdAt: String,
    val local: Boolean = false,
    val mode: String = "message",
    val action: String = "",
    val sceneId: String? = null,
    val blocks: List<SceneTextBlock> = emptyList(),
    val segmentIndex: Int = 0,
    val segmentCount: Int = 1,
    val observationIds: List<String> = emptyList(),
    val replyId: String? = null,
    val rewriteId: String? = null,
    val workArtifacts: List<WorkArtifact> = emptyList(),
    val recording: Recording? = null,
)
