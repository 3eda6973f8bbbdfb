/*
 * The outer try/finally brackets the busy flag, so it is cleared after success, after a failure
 * turned into a notice, and after cancellation.
 */
package dev.companion.mobile

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 I/O 线程执行用户操作；失败时把原因放到提示条里，不再向外抛出（取消除外）。
 */
internal class ExecuteAction(
    private val showBusy: Boolean,
    private val model: ChatViewModel,
    private val block: suspend () -> Unit,
) {
    suspend operator fun invoke() = try {
        if (showBusy) model.busy.value = true
        try {
            withContext(Dispatchers.IO) { block() }
        } catch (error: CancellationException) {
            // Rethrown so that cancellation still propagates instead of being shown as a notice.
            throw error
        } catch (error: Exception) {
            // A fixed message is used when the exception has no message.
            model.notice.value = error.message ?: "操作失败，请稍后重试"
        }
    } finally {
        if (showBusy) model.busy.value = false
    }
}
