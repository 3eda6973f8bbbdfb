package dev.companion.mobile

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller owns every state holder, so the tab choice, notice and dialog flags outlive this
 * sheet's composition.
 */
@Composable
internal fun ColumnScope.SettingsSheetContent(
  savedTabs: SaveableStateHolder,
  dismiss: () -> Unit,
  tabDelegate: MutableIntState,
  tabs: List<String>,
  noticeDelegate: State<String?>,
  vm: ChatViewModel,
  notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
  context: Context,
  firebasePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
  keepAliveDelegate: MutableState<Boolean>,
  previewDelegate: MutableState<Boolean>,
  firebaseInfoDelegate: MutableState<Boolean>,
  disconnectDelegate: MutableState<Boolean>,
) {
  // The sheet is capped at 92% of the available height, and the navigation bar padding keeps the
  // last rows clear of the system bar.
  Column(
    Modifier.fillMaxWidth().fillMaxHeight(0.92f).navigationBarsPadding(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp), verticalAlignment = Alignment.CenterVertically) {
      Text("让聊天更合适", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
      IconButton(onClick = dismiss) { closeIcon() }
    }
    // tabDelegate must hold an index within tabs, because it picks the highlighted tab.
    ScrollableTabRow(selectedTabIndex = tabDelegate.intValue, edgePadding = 8.dp) {
      tabs.forEachIndexed { index, title ->
        Tab(
          selected = tabDelegate.intValue == index,
          onClick = { tabDelegate.intValue = index },
          text = { Text(title, maxLines = 1) },
        )
      }
    }
    // A null notice shows no line at all.
    noticeDelegate.value?.let {
      Text(it, Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
    }
    // Each tab keeps its own saved state while switching between tabs.
    key(tabDelegate.intValue) {
      // The same index keys the saved state, and key() disposes the old tab's composition first,
      // so its rememberSaveable values are stored and restored on return.
      savedTabs.SaveableStateProvider(tabDelegate.intValue) {
        SettingsSheetPages(
          columnScope = this@Column,
          vm = vm,
          notificationPermission = notificationPermission,
          context = context,
          firebasePicker = firebasePicker,
          tabDelegate = tabDelegate,
          keepAliveDelegate = keepAliveDelegate,
          previewDelegate = previewDelegate,
          firebaseInfoDelegate = firebaseInfoDelegate,
          disconnectDelegate = disconnectDelegate,
        )
      }
    }
  }
}
