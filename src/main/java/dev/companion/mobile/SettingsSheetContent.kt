/*
 * Builds the settings bottom sheet. SettingsSheet creates the sheet's states and launchers. The
 * ColumnScope function SettingsSheetContent draws the title row, the tab row and the notice.
 * SettingsSheetPages then builds a SettingsSheetContent object and invokes it to draw the selected
 * tab's body. Every tab, switch and dialog flag is a MutableState created in SettingsSheet and
 * passed down, so a page writes to it and the sheet and its disconnect dialog react. Tab indices 0
 * to 8 match the titles in settingsTabs by position, and the keep-alive switch also starts or
 * stops MessageConnectionService.
 */
package dev.companion.mobile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.work.WorkManager

/**
 * Draws the settings panel for the selected tab. These states are owned by the caller, so changes
 * made here are visible outside this class.
 */
internal class SettingsSheetContent(
    private val columnScope: ColumnScope,
    private val vm: ChatViewModel,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val context: Context,
    private val firebasePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val tab: MutableIntState,
    private val keepAlive: MutableState<Boolean>,
    private val preview: MutableState<Boolean>,
    private val firebaseInfo: MutableState<Boolean>,
    private val disconnect: MutableState<Boolean>,
) {
    /**
     * Draws one page per call. SettingsSheetPages creates a new instance on each composition and
     * calls it at once, so the object keeps nothing between frames; all lasting state is in the
     * MutableState fields.
     */
    @Composable
    operator fun invoke() {
        // The weight modifier only exists inside a ColumnScope, so the parent column's scope is
        // passed in and applied here. The page fills the height left under the title row, tab row
        // and notice, and scrolls within it.
        Column(
            modifier = with(columnScope) { Modifier.fillMaxWidth().weight(1f) }
                .testTag("settings-panel")
                .verticalScroll(state = rememberScrollState())
                .padding(22.dp),
        ) {
            // The selected tab index decides which settings panel is shown.
            when (tab.intValue) {
                // Indices 0 to 8 match the nine titles in settingsTabs. Any other value falls to
                // the empty else branch and draws no page.
                0 -> {
                    ModelSettings(vm)
                }

                1 -> {
                    IdentitySettings(vm)
                }

                2 -> {
                    AppearanceSettings(vm)
                }

                3 -> {
                    LifeSettingsPanel(vm)
                }

                4 -> {
                    Text(
                        "\u6d88\u606f\u63d0\u9192",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The displayed value comes from keepAlive, not from the stored setting.
                    // applyKeepAlive must update both, or the switch would snap back on the next
                    // recomposition.
                    SettingSwitch(
                        "\u5e38\u9a7b\u6d88\u606f\u8fde\u63a5",
                        "\u5728\u901a\u77e5\u680f\u4fdd\u7559\u8fde\u63a5\uff0c\u4fbf\u4e8e\u53ca\u65f6\u63a5\u6536\u56de\u590d",
                        keepAlive.value,
                    ) { enabled: Boolean ->
                        applyKeepAlive(enabled, keepAlive, notificationPermission, context, vm)
                    }
                    // The UI state is written before the stored setting, so the switch redraws at
                    // once. The stored setting keeps the choice after the sheet is closed.
                    SettingSwitch(
                        "\u901a\u77e5\u663e\u793a\u5185\u5bb9",
                        "\u5173\u95ed\u65f6\u53ea\u63d0\u793a\u6709\u65b0\u6d88\u606f",
                        preview.value,
                    ) { enabled: Boolean ->
                        preview.value = enabled
                        vm.repository.settings.notificationPreview = enabled
                    }
                    // Collecting here makes the diagnostics text recompose whenever vm.connection
                    // emits a new value.
                    val connection: State<String> = vm.connection.collectAsStateWithLifecycle()
                    // Unlike connection, these two values are plain reads at composition time and
                    // are not observed. A change made in system settings shows up only after this
                    // page recomposes.
                    val notificationsEnabled: Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()
                    // Compares against this app's own package name, so the result describes this
                    // app only.
                    val ignoringBatteryOptimizations: Boolean = context.getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(context.packageName)
                    // Three lines built from these values: the connection text, then one of two
                    // fixed strings each for notifications and battery. The test tag lets UI tests
                    // find this block.
                    Text(
                        "\u8fde\u63a5\uff1a" + connectionText(connection) +
                            "\n\u901a\u77e5\u6743\u9650\uff1a" + (if (notificationsEnabled) "\u5df2\u5141\u8bb8" else "\u672a\u5141\u8bb8") +
                            "\n\u540e\u53f0\u7535\u6c60\u9650\u5236\uff1a" + (if (ignoringBatteryOptimizations) "\u5df2\u653e\u5bbd" else "\u7531\u7cfb\u7edf\u7ba1\u7406"),
                        modifier = Modifier.padding(vertical = 8.dp).testTag("background-diagnostics"),
                        fontSize = 12.sp,
                        lineHeight = 20.sp,
                    )
                    // The allow-notifications button appears only while notifications are off. It
                    // vanishes on the first recomposition after they are enabled.
                    if (!notificationsEnabled) {
                        // On API 33 and up, this reuses the same permission launcher as the
                        // keep-alive switch.
                        TextButton(
                            // Below API 33 there is no prompt, so the app's notification settings open.
                            onClick = {
                                if (Build.VERSION.SDK_INT >= 33) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                                else context.startActivity(Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context.packageName))
                            },
                        ) {
                            Text("允许通知")
                        }
                    }
                    // Opens the system list of battery optimization exemptions rather than a
                    // prompt for this app, so the user picks the app there.
                    TextButton(
                        onClick = { context.startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")) },
                    ) {
                        Text("后台电池设置")
                    }
                    Text(
                        text = "\u7cfb\u7edf\u7701\u7535\u6216\u5f3a\u5236\u505c\u6b62\u4ecd\u53ef\u80fd\u4e2d\u65ad\u8fde\u63a5\uff1b\u518d\u6b21\u6253\u5f00\u540e\u4f1a\u540c\u6b65\u672a\u8bfb\u6d88\u606f\u3002vivo \u53ef\u5728\u5e94\u7528\u7ba1\u7406\u4e2d\u68c0\u67e5\u901a\u77e5\u3001\u81ea\u542f\u52a8\u548c\u540e\u53f0\u8fd0\u884c\u8bbe\u7f6e\uff1b\u4f7f\u7528\u4ee3\u7406\u65f6\u4e5f\u9700\u5141\u8bb8\u4ee3\u7406\u5e94\u7528\u540e\u53f0\u8fd0\u884c\u3002",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                        lineHeight = 18.sp,
                    )
                    // The package: URI points the details screen at this app.
                    TextButton(
                        onClick = {
                            context.startActivity(
                                Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + context.packageName)),
                            )
                        },
                    ) {
                        Text("打开应用设置")
                    }
                    // firebaseInfo starts from FirebaseConfig.configured when SettingsSheet is
                    // first composed. It is also handed to installFirebaseConfig after an import.
                    Text(
                        "FCM \u63a8\u9001\uff1a" + (if (firebaseInfo.value) "\u624b\u673a\u7aef\u5df2\u914d\u7f6e" else "\u5c1a\u672a\u914d\u7f6e"),
                        fontSize = 13.sp,
                    )
                    // Three MIME types are offered so the picker lets a JSON file be chosen even
                    // when it is labelled as plain text or raw bytes. The chosen URI goes to the
                    // callback registered in SettingsSheet.
                    TextButton(
                        onClick = {
                            firebasePicker.launch(
                                arrayOf(
                                    "application/json",
                                    "text/plain",
                                    "application/octet-stream",
                                ),
                            )
                        },
                    ) {
                        Text("导入 Firebase 配置")
                    }
                    Text(
                        "需要同一 Firebase 项目的客户端配置与服务端凭据。暂不配置也可使用常驻连接。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                    )
                }

                // Devices, memory and voice pages all get only the view model and draw their own
                // content.
                5 -> {
                    DevicesPanel(vm)
                }

                6 -> {
                    Text("当前连接", style = MaterialTheme.typography.titleMedium)
                    // SelectionContainer lets the user select and copy the server and device ID
                    // text.
                    SelectionContainer {
                        SettingsSheetDetail(vm)
                    }
                    // This button only raises the flag. SettingsSheet watches it and shows the
                    // confirmation dialog, which does the actual disconnect.
                    TextButton(
                        onClick = { disconnect.value = true },
                    ) {
                        Text("断开连接")
                    }
                    Text(
                        "Aqua 0.1.25",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                    )
                }

                7 -> {
                    MemorySettings(vm)
                }

                8 -> {
                    VoiceSettingsPanel(vm)
                }

                else -> {
                }
            }
        }
    }

    /**
     * Kept in the companion so the functions get everything through parameters instead of the
     * instance fields.
     */
    private companion object {
        // Starts or stops the persistent message connection to match the switch.
        private fun applyKeepAlive(
            enabled: Boolean,
            keepAlive: MutableState<Boolean>,
            notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
            context: Context,
            vm: ChatViewModel,
        ) {
            // The order is UI state first, then the stored setting, then the service. The switch
            // shows the new value even if starting or stopping the service throws.
            keepAlive.value = enabled
            vm.repository.settings.keepAlive = enabled
            if (enabled) {
                // On API 33 and up this asks for the notification permission, and then starts the
                // service without waiting. The launch is asynchronous and the answer is ignored.
                if (Build.VERSION.SDK_INT >= 33) {
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                // startForegroundService is used because a plain startService can be refused while
                // the app is in the background on newer Android versions.
                ContextCompat.startForegroundService(
                    context,
                    Intent(
                        context,
                        MessageConnectionService::class.java,
                    ),
                )
            } else {
                // Turning off stops the service and cancels the unique work named
                // background-inbox. It then passes the repository its own current foreground flag
                // to onForeground.
                context.stopService(Intent(context, MessageConnectionService::class.java))
                WorkManager.getInstance(context).cancelUniqueWork("background-inbox")
                vm.repository.onForeground(vm.repository.foreground)
            }
        }

        /**
         * Reading connection.value here, during composition, is what subscribes this page to
         * changes in the state.
         */
        private fun connectionText(connection: State<String>): String = connection.value
    }
}

/**
 * Draws the sheet's fixed header and hosts the page. As a ColumnScope extension it is picked for
 * the positional call inside ModalBottomSheet, whose content lambda is a ColumnScope, and not the
 * class constructor.
 */
@Composable
internal fun ColumnScope.SettingsSheetContent(
  savedTabs: SaveableStateHolder,
  dismiss: () -> Unit,
  tab: MutableIntState,
  tabs: List<String>,
  notice: State<String?>,
  vm: ChatViewModel,
  notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
  context: Context,
  firebasePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
  keepAlive: MutableState<Boolean>,
  preview: MutableState<Boolean>,
  firebaseInfo: MutableState<Boolean>,
  disconnect: MutableState<Boolean>,
) {
  // The sheet takes 92% of the available height. The page column inside uses weight(1f) to fill
  // whatever the header, tab row and notice leave.
  Column(
    Modifier.fillMaxWidth().fillMaxHeight(0.92f).navigationBarsPadding(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // The title takes all the width the close button does not need. The close button calls
    // dismiss, the same callback the sheet uses on dismissal.
    Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp), verticalAlignment = Alignment.CenterVertically) {
      Text("让聊天更合适", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
      IconButton(onClick = dismiss) { closeIcon() }
    }
    // tab must hold an index within tabs, because it picks the highlighted tab.
    ScrollableTabRow(selectedTabIndex = tab.intValue, edgePadding = 8.dp) {
      // Each tab gets a test tag with its index, for example settings-tab-4 for the fifth title.
      // Clicking a tab writes its index into the shared tab state.
      tabs.forEachIndexed { index, title ->
        Tab(
          selected = tab.intValue == index,
          onClick = { tab.intValue = index },
          text = { Text(title, maxLines = 1) },
          modifier = Modifier.testTag("settings-tab-$index"),
        )
      }
    }
    // The notice line is drawn only while vm.notice holds a non-null string.
    notice.value?.let {
      Text(it, Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
    }
    // Each tab keeps its own saved state while switching between tabs.
    key(tab.intValue) {
      // rememberScrollState saves through rememberSaveable, so this provider stores each page's
      // scroll position under its tab index. For example, scrolling tab 4, switching to 0 and back
      // restores tab 4's position.
      savedTabs.SaveableStateProvider(tab.intValue) {
        // this@Column is the scope of the sheet column above. It lets the page apply weight
        // against that column.
        SettingsSheetPages(
          columnScope = this@Column,
          vm = vm,
          notificationPermission = notificationPermission,
          context = context,
          firebasePicker = firebasePicker,
          tab = tab,
          keepAlive = keepAlive,
          preview = preview,
          firebaseInfo = firebaseInfo,
          disconnect = disconnect,
        )
      }
    }
  }
}

/** Builds the page body for the selected tab and draws it in the sheet's column. */
@Composable
internal fun SettingsSheetPages(
  columnScope: ColumnScope,
  vm: ChatViewModel,
  notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
  context: Context,
  firebasePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
  tab: MutableIntState,
  keepAlive: MutableState<Boolean>,
  preview: MutableState<Boolean>,
  firebaseInfo: MutableState<Boolean>,
  disconnect: MutableState<Boolean>,
) {
  // The trailing () calls the object's invoke operator, so construction and drawing happen in one
  // expression.
  SettingsSheetContent(
    columnScope = columnScope,
    vm = vm,
    notificationPermission = notificationPermission,
    context = context,
    firebasePicker = firebasePicker,
    tab = tab,
    keepAlive = keepAlive,
    preview = preview,
    firebaseInfo = firebaseInfo,
    disconnect = disconnect,
  )()
}

/** Tab titles, in the order of the page numbers in SettingsSheetContent. */
internal val settingsTabs = listOf("模型", "身份", "壁纸", "节奏", "提醒", "设备", "连接", "回忆", "语音")

@Composable
internal fun closeIcon() {
  // The content description gives screen readers a label for the icon.
  Icon(Icons.Filled.Close, "关闭")
}

/** The server, this device and the connection state, as one selectable text. */
@Composable
internal fun SettingsSheetDetail(vm: ChatViewModel) {
  // The delegated value recomposes this text when the connection state changes. The server and
  // device ID are plain reads of the settings.
  val connection by vm.connection.collectAsStateWithLifecycle()
  Text(
    "服务器：${vm.repository.settings.server}\n设备 ID：${vm.repository.settings.deviceId}\n连接状态：$connection",
    modifier = Modifier.padding(vertical = 8.dp).testTag("connection-details"),
    fontSize = 13.sp,
    lineHeight = 21.sp,
  )
}

/**
 * The whole settings sheet. It owns the tab, the switch states, the launchers and the disconnect
 * confirmation; close is called when the sheet is dismissed or after disconnecting.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsSheet(vm: ChatViewModel, close: () -> Unit) {
  // The remember values below last while the sheet stays composed. Only the tab index is
  // rememberSaveable, so it also survives a configuration change.
  val context = LocalContext.current
  val savedTabs = rememberSaveableStateHolder()
  val tab = rememberSaveable { mutableIntStateOf(0) }
  // Both switch states start from the stored settings each time the sheet enters composition.
  val keepAlive = remember { mutableStateOf(vm.repository.settings.keepAlive) }
  val preview = remember { mutableStateOf(vm.repository.settings.notificationPreview) }
  val firebaseInfo = remember { mutableStateOf(FirebaseConfig.configured(context)) }
  val disconnect = remember { mutableStateOf(false) }
  val notice = vm.notice.collectAsStateWithLifecycle()
  // The answer needs no handling: the notification line reads the permission again when drawn.
  val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
  // A cancelled picker gives null and changes nothing.
  val firebasePicker =
    rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
      if (uri != null) vm.execute { installFirebaseConfig(context, uri, vm, firebaseInfo) }
    }
  // skipPartiallyExpanded makes the sheet open fully expanded, with no half-open stop.
  ModalBottomSheet(onDismissRequest = close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
    SettingsSheetContent(
      savedTabs, close, tab, settingsTabs, notice, vm, notificationPermission, context, firebasePicker,
      keepAlive, preview, firebaseInfo, disconnect,
    )
  }
  // The dialog is drawn outside the sheet, so it shows above it while the sheet stays open behind
  // it.
  if (disconnect.value) {
    // Dismissing the dialog and pressing cancel both just clear the flag. Confirming clears it
    // first, then calls vm.disconnect, then closes the sheet.
    AlertDialog(
      onDismissRequest = { disconnect.value = false },
      confirmButton = {
        TextButton(
          onClick = {
            disconnect.value = false
            vm.disconnect()
            close()
          },
        ) { Text("断开") }
      },
      dismissButton = { TextButton(onClick = { disconnect.value = false }) { Text("取消") } },
      title = { Text("断开连接？") },
      text = { Text("这台设备的凭据会被撤销，本机缓存的聊天也会清除；之后需要重新配对。") },
    )
  }
}
