/*
 * Reads a user-chosen Firebase config file, installs it with the repository cipher, then registers
 * the push token and marks Firebase as configured.
 */
package dev.companion.mobile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun installFirebaseConfig(
  context: Context,
  uri: Uri,
  vm: ChatViewModel,
  firebaseInfo: MutableState<Boolean>,
) {
  val text =
    context.contentResolver.openInputStream(uri)?.use {
      String(readBounded(it, 64 * 1024), Charsets.UTF_8)
    } ?: error("无法读取配置")
  FirebaseConfig.install(context, vm.repository.cipher, JSONObject(text))
  // Runs only if the JSON parses and install succeeds.
  vm.repository.registerFirebaseToken()
  firebaseInfo.value = true
  vm.notice.value = "手机端 Firebase 已配置；服务端还需配置同一项目的服务账号。"
}
