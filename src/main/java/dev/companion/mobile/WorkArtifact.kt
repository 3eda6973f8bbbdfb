package dev.companion.mobile

/**
 * A note or file a reply produced, shown as a reference under the message.
 */
data class WorkArtifact(val id: String, val title: String)
