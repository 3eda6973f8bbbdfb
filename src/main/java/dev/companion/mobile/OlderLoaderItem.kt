/*
 * Renders a full-width, centered row in a lazy list that can offer a button for loading earlier
 * messages.
 */
package dev.companion.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class OlderLoaderItem(private val model: ChatViewModel, private val older: State<Boolean>)
{
    @Composable
    fun LazyItemScope.Content() {
        Box(Modifier.fillMaxWidth(),contentAlignment=Alignment.Center) { 
            // The button shows only while older is true, and otherwise the row is an empty box;
            // each click calls loadOlder directly.
            if(older.value){ TextButton(onClick = { model.loadOlder() }) { Text("Load earlier messages") } } }
    }   
}
