/*
 * Labels a row toggle: while full is true it offers the excerpt, otherwise the complete original
 * text.
 */
package dev.companion.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class MemorySourcesToggleLabel(
    private val full: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (full.value) "查看摘录" else "查看完整原文")
    }
}
