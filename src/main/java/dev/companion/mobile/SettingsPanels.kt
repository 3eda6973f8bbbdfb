/*
 * Three settings sections, for model service, identity and chat wallpaper, all bound to one
 * ChatViewModel. Each collects the view model's flows with lifecycle awareness and copies the
 * current config into local Compose state as editable fields. For the model and identity sections,
 * edits reach the view model only when the save button is pressed, and the shared busy flag
 * disables those buttons. The model section also runs a delayed background lookup of the
 * provider's model list, which feeds a searchable chooser dialog. Wallpaper changes go straight to
 * vm.appearance and are applied at once.
 */
package dev.companion.mobile

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FormatListBulleted
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.net.URI
import java.util.concurrent.CancellationException

@Composable
internal fun ModelSettings(vm: ChatViewModel) {
   val config by vm.modelConfig.collectAsStateWithLifecycle()
   val busy by vm.busy.collectAsStateWithLifecycle()
   // Each saveable field is keyed on the serialized config, so a saved or reloaded config discards
   // local edits and re-seeds the fields from the new values.
   var baseUrl by rememberSaveable(config?.toString()) { mutableStateOf(config?.optString("base_url").orEmpty()) }
   var model by rememberSaveable(config?.toString()) { mutableStateOf(config?.optString("model").orEmpty()) }
   // The key is held with plain remember and is never filled from config, so it always starts
   // empty; a saved key is only hinted at through the placeholder.
   var apiKey by remember { mutableStateOf("") }
   var vision by rememberSaveable(config?.toString()) { mutableStateOf(config?.optBoolean("vision") ?: false) }
   var thinking by rememberSaveable(config?.toString()) { mutableStateOf(config?.optBoolean("thinking") ?: false) }
   var modelOptions by remember { mutableStateOf(emptyList<JSONObject>()) }
   var loadingModels by remember { mutableStateOf(false) }
   var modelStatus by remember { mutableStateOf("") }
   var refreshToken by remember { mutableIntStateOf(0) }
   var chooserOpen by remember { mutableStateOf(false) }
   val originalBaseUrl = config?.optString("base_url").orEmpty()
   val normalizedBaseUrl = baseUrl.trim().trimEnd('/')
   // A local backend stays allowed only while the saved endpoint is unchanged.
   val allowLocalBackend = normalizedBaseUrl == originalBaseUrl && config?.optBoolean("allow_local_backend") == true
   // Clears any typed key whenever a new config arrives, such as after a save, so a stale secret
   // is not resent.
   LaunchedEffect(config) { apiKey = "" }
   // Changing any key cancels the running coroutine, including one still inside the delay below,
   // and starts a new one; this is what makes the delay act as a debounce.
   LaunchedEffect(normalizedBaseUrl, apiKey, refreshToken, config) {
      modelOptions = emptyList()
      modelStatus = ""
      loadingModels = false
      val validBaseUrl =
         runCatching {
            val uri = URI(normalizedBaseUrl)
            uri.scheme in listOf("http", "https") && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null && uri.fragment == null
         }.getOrDefault(false)
      if (!validBaseUrl || config == null) return@LaunchedEffect
      // True only when the field still matches the stored endpoint and the server reports a key as
      // configured for it.
      val savedForEndpoint = normalizedBaseUrl == originalBaseUrl && config?.optBoolean("configured") == true
      // Without a typed key, a stored key or local-backend permission, no request is made and only
      // a hint is shown.
      if (apiKey.isBlank() && !savedForEndpoint && !allowLocalBackend) {
         modelStatus = "填写对应密钥后，会自动获取模型列表。"
         return@LaunchedEffect
      }
      // Wait for input to settle before querying the provider.
      delay(1_000)
      loadingModels = true
      modelStatus =
         try {
            // A blank key is sent as JSON null instead of an empty string.
            val response =
               vm.repository.api.json(
                  "POST",
                  "/api/v1/settings/provider/models",
                  JSONObject()
                     .put("base_url", normalizedBaseUrl)
                     .put("api_key", if (apiKey.isBlank()) JSONObject.NULL else apiKey.trim())
                     .put("allow_local_backend", allowLocalBackend),
               )
            // A missing "models" array throws here and falls into the generic catch, so its
            // message becomes the status text.
            val array = response.getJSONArray("models")
            modelOptions = List(array.length()) { array.getJSONObject(it) }
            "已获取 ${modelOptions.size} 个模型，点击列表按钮选择，也可手动填写。"
         } catch (exception: CancellationException) {
            throw exception
         } catch (exception: Exception) {
            // Any other failure shows its message, or a fallback asking for manual entry, and
            // leaves the option list empty.
            exception.message ?: "获取失败，可以手动填写模型 ID。"
         } finally {
            loadingModels = false
         }
   }
   Text("模型服务", style = MaterialTheme.typography.titleMedium)
   Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      // A preset replaces URL, model, both capability flags and the key together, which restarts
      // the lookup for the new endpoint.
      FilterChip(
         selected = normalizedBaseUrl == "https://api.deepseek.com",
         onClick = {
            baseUrl = "https://api.deepseek.com"
            model = "deepseek-flash"
            vision = true
            thinking = false
            apiKey = ""
         },
         label = { Text("DeepSeek") },
      )
      FilterChip(
         selected = normalizedBaseUrl == "https://api.x.ai/v1",
         onClick = {
            baseUrl = "https://api.x.ai/v1"
            model = ""
            vision = false
            thinking = false
            apiKey = ""
         },
         label = { Text("xAI") },
      )
      // The custom chip counts as selected for any URL that matches neither preset; clicking it
      // clears URL, model and key but keeps the two switches.
      FilterChip(
         selected = normalizedBaseUrl != "https://api.deepseek.com" && normalizedBaseUrl != "https://api.x.ai/v1",
         onClick = {
            baseUrl = ""
            model = ""
            apiKey = ""
         },
         label = { Text("自定义") },
      )
   }
   // Editing the URL always clears the key, so a key typed for one endpoint is never sent to
   // another.
   OutlinedTextField(baseUrl, { baseUrl = it; apiKey = "" }, Modifier.fillMaxWidth(), label = { Text("OpenAI 兼容 API 地址") }, singleLine = true, shape = RoundedCornerShape(14.dp))
   Spacer(Modifier.height(10.dp))
   // The placeholder uses the same saved-for-endpoint test as the lookup, so it shows the
   // keep-saved hint exactly when a blank key still allows fetching.
   OutlinedTextField(apiKey, { apiKey = it }, Modifier.fillMaxWidth(), label = { Text("API 密钥") }, placeholder = { Text(if (normalizedBaseUrl == originalBaseUrl && config?.optBoolean("configured") == true) "已保存，留空保持" else "填写此服务的密钥") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, shape = RoundedCornerShape(14.dp))
   Spacer(Modifier.height(10.dp))
   // The list button opens the chooser and stays disabled until a lookup has returned at least one
   // model.
   OutlinedTextField(
      model,
      { model = it },
      Modifier.fillMaxWidth().testTag("model-id"),
      label = { Text("模型 ID") },
      placeholder = { Text("例如 gpt-4.1-mini") },
      trailingIcon = { IconButton({ chooserOpen = true }, enabled = modelOptions.isNotEmpty()) { Icon(Icons.Outlined.FormatListBulleted, "选择模型") } },
      singleLine = true,
      shape = RoundedCornerShape(14.dp),
   )
   Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
      if (loadingModels) CircularProgressIndicator(Modifier.padding(end = 8.dp).size(16.dp), strokeWidth = 2.dp)
      Text(if (loadingModels) "正在获取模型列表…" else modelStatus, Modifier.weight(1f), fontSize = 12.sp, lineHeight = 18.sp)
      // Bumping refreshToken restarts the lookup effect even when no input has changed.
      TextButton({ refreshToken++ }, enabled = !loadingModels && normalizedBaseUrl.isNotBlank()) { Text("重新获取") }
   }
   Text("这里只读取可用模型，保存后才切换服务。已有聊天上下文会发送给选定的服务商；更换 API 地址需要填写它自己的密钥。", Modifier, MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 18.sp)
   SettingSwitch("图片识别", "模型列表提供能力信息时，选择后自动填入；否则请自行确认", vision) { vision = it }
   // The thinking switch shows only for URLs containing that domain, but its value is saved either
   // way.
   if (normalizedBaseUrl.contains("deepseek.com")) {
      SettingSwitch("思考模式", "更深入地分析，回复可能需要更久", thinking) { thinking = it }
   }
   Button(
      {
         // Round-tripping config through its string copies every existing field, so keys this
         // screen does not edit survive, and only the listed ones are overwritten.
         vm.saveConfig(
            JSONObject(config?.toString() ?: "{}")
               .put("base_url", normalizedBaseUrl)
               .put("model", model.trim())
               .put("vision", vision)
               .put("thinking", thinking)
               .put("allow_local_backend", allowLocalBackend)
               .put("api_key", if (apiKey.isBlank()) JSONObject.NULL else apiKey.trim()),
         )
      },
      Modifier.fillMaxWidth(),
      enabled = !busy && config != null && normalizedBaseUrl.isNotBlank() && model.trim().isNotBlank(),
   ) { Text("保存模型设置") }
   // The filter is remembered inside this branch, so it leaves composition when the dialog closes
   // and reopens empty.
   if (chooserOpen) {
      var filter by remember { mutableStateOf("") }
      AlertDialog(
         onDismissRequest = { chooserOpen = false },
         title = { Text("选择模型") },
         text = {
            Column {
               OutlinedTextField(filter, { filter = it }, placeholder = { Text("搜索模型") }, singleLine = true)
               LazyColumn(Modifier.heightIn(max = 360.dp)) {
                  // Matches by id or name without regard to case; an empty filter keeps every
                  // option.
                  val visible = modelOptions.filter { it.getString("id").contains(filter, ignoreCase = true) || it.optString("name").contains(filter, ignoreCase = true) }
                  items(visible.size, key = { visible[it].getString("id") }) { index ->
                     val option = visible[index]
                     ListItem(
                        headlineContent = { Text(option.getString("id")) },
                        supportingContent = { Text(option.optString("name").ifBlank { "可用" }) },
                        trailingContent = { FilterChip(option.optBoolean("vision"), {}, label = { Text("图片") }) },
                        modifier =
                           Modifier.clickable {
                              // Picking an option fills the model field and copies its vision
                              // flag, then closes the dialog.
                              model = option.getString("id")
                              vision = option.optBoolean("vision")
                              chooserOpen = false
                           },
                     )
                  }
               }
            }
         },
         confirmButton = { TextButton({ chooserOpen = false }) { Text("关闭") } },
      )
   }
}

@Composable
internal fun IdentitySettings(vm: ChatViewModel) {
   val config by vm.identityConfig.collectAsStateWithLifecycle()
   val busy by vm.busy.collectAsStateWithLifecycle()
   // Falls back to the default name both when config is null and when the key is absent.
   var displayName by rememberSaveable(config?.toString()) { mutableStateOf(config?.optString("display_name", "小安") ?: "小安") }
   var persona by rememberSaveable(config?.toString()) { mutableStateOf(config?.optString("persona").orEmpty()) }
   var systemInstruction by rememberSaveable(config?.toString()) { mutableStateOf(config?.optString("system_instructions").orEmpty()) }
   Text("统一身份", style = MaterialTheme.typography.titleMedium)
   Text("消息、相伴和桌宠延续同一身份、当前活动与共同记忆。", Modifier.padding(vertical = 12.dp), fontSize = 13.sp, lineHeight = 21.sp)
   // Input is cut to its first 60 characters on every change.
   OutlinedTextField(displayName, { displayName = it.take(60) }, Modifier.fillMaxWidth().padding(bottom = 14.dp), label = { Text("叫她的名字") }, singleLine = true, shape = RoundedCornerShape(14.dp))
   OutlinedTextField(persona, { persona = it }, Modifier.fillMaxWidth().testTag("persona"), label = { Text("陪伴方式") }, placeholder = { Text("例如温柔、可靠、有耐心，像可爱的小恐龙") }, minLines = 5, maxLines = 12, shape = RoundedCornerShape(14.dp))
   Spacer(Modifier.height(14.dp))
   OutlinedTextField(systemInstruction, { systemInstruction = it }, Modifier.fillMaxWidth().testTag("system-instructions"), label = { Text("额外系统指令") }, placeholder = { Text("例如优先简洁回答；需要动作确认同意码") }, minLines = 4, maxLines = 10, shape = RoundedCornerShape(14.dp))
   Text("设定保存在 Linux，从下一次回复生效。旧聊天记录仍然保留在统一历史里，回忆按当前交流的相关性读取。", Modifier.padding(vertical = 14.dp), MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 19.sp)
   // The payload holds just these three fields; only the name is trimmed, while persona and
   // instructions are sent exactly as typed.
   Button({ vm.saveIdentity(JSONObject().put("display_name", displayName.trim()).put("persona", persona).put("system_instructions", systemInstruction)) }, Modifier.fillMaxWidth(), enabled = !busy && config != null && displayName.trim().isNotBlank()) { Text("保存统一身份") }
   // Offered only while no config has loaded, since the save button stays disabled until one has.
   if (config == null) TextButton({ vm.loadConfig() }) { Text("读取配置") }
}

@Composable
internal fun AppearanceSettings(vm: ChatViewModel) {
   val appearance by vm.appearance.state.collectAsStateWithLifecycle()
   val busy by vm.busy.collectAsStateWithLifecycle()
   // The document picker returns null when the user cancels, and that case is ignored.
   val picker =
      rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
         if (uri != null) vm.setWallpaper(uri)
      }
   Text("聊天壁纸", style = MaterialTheme.typography.titleMedium)
   Text("仅保存在这台手机，不上传到服务器，也不发送给模型。", Modifier.padding(vertical = 12.dp), fontSize = 12.sp, lineHeight = 19.sp)
   // The preview draws the current wallpaper under two sample bubbles, so dim and fit changes can
   // be seen at once.
   Box(Modifier.fillMaxWidth().height(230.dp), contentAlignment = Alignment.TopStart) {
      ChatWallpaper(appearance, Modifier.matchParentSize())
      Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
         Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surface) { Text("今天和你一起慢下来。", Modifier.padding(12.dp)) }
         Surface(Modifier.align(Alignment.End), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.primary) { Text("已经收到", Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onPrimary) }
      }
   }
   Button({ picker.launch(arrayOf("image/*")) }, Modifier.fillMaxWidth().padding(top = 14.dp), enabled = !busy) { Text("选择本地图片") }
   if (appearance.wallpaper != null) {
      // The stored fraction is shown as a whole percent with truncation, e.g. 0.357 shows as 35%.
      Text("壁纸压暗：${(appearance.dim * 100).toInt()}%", Modifier.padding(top = 14.dp))
      // Each slider move goes straight to vm.appearance with no save step; the range caps dimming
      // at 80%.
      Slider(appearance.dim, vm.appearance::dim, valueRange = 0f..0.8f, modifier = Modifier.testTag("wallpaper-dim"))
      SettingSwitch("完整显示壁纸", "开启保留全图，关闭则铺满背景", appearance.fit, vm.appearance::fit)
      TextButton({ vm.clearWallpaper() }, enabled = !busy) { Text("删除壁纸") }
   }
}
