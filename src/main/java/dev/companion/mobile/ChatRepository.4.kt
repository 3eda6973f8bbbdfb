package dev.companion.mobile

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import org.json.JSONObject

// Polls for new events with a backoff while the app is in the foreground.
class ChatRepository(
    val context: Context,
    private val replyPlans: MutableStateFlow<Map<String, JSONObject>>
) {
    private val database = CompanionDatabase.get(context)
    private val dao = database.chatDao()
    @Volatile
    private var foreground = false
    @Volatile
    private var lastSocketFrame = 0L

    /** Keeps the inbox fresh while the app is open, without making repeated unnecessary requests. */
    private suspend fun watchForegroundInbox() {
        var retryDelay = 0L
        var lastAttempt = 0L
        while (currentCoroutineContext().isActive && foreground) {
            val socketFrame = lastSocketFrame
            val hasReplyWork = replyPlans.value.isNotEmpty()
            // Pending reply plans or no frame yet poll after 2 s of silence, not 8 s.
            val frameSilence = if (socketFrame == 0L || hasReplyWork) 2_000L else 8_000L
            // Timing starts from the later of the last attempt and the last socket frame, so live
            // socket traffic postpones polling.
            val due = maxOf(lastAttempt, socketFrame)
            if (SystemClock.elapsedRealtime() - due >= maxOf(frameSilence, retryDelay)) {
                val failed = try {
                    // Only pull once the store has been initialized.
                    if (dao.metadata("initialized") != null) pullEvents()
                    false
                } catch (error: CancellationException) {
                    // Rethrown so cancellation ends the loop, not counted as a failure.
                    throw error
                } catch (_: Exception) {
                    true
                }
                // Failure doubles the wait, clamped to 2–30 s: 0→2 s, then 4, 8, 16, 30 s. Success
                // resets it.
                retryDelay = if (failed) (retryDelay * 2).coerceIn(2_000L, 30_000L) else 0L
                lastAttempt = SystemClock.elapsedRealtime()
            }
            delay(1_000)
        }
    }

}
