/*
 * Stores each given note in selectedNote, replacing any earlier one; it never clears it.
 */
package dev.companion.mobile

import androidx.compose.runtime.MutableState

internal class SelectedNoteSetter(private val selectedNote: MutableState<String?>) : (String) -> Unit
{
    override fun invoke(note: String) {
        selectedNote.value = note
    }
}
