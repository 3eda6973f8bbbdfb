/*
 * Sets up the default Firebase app from a Firebase client config JSON and keeps that JSON
 * encrypted in private shared preferences, so later launches can rebuild the app. install runs
 * initialize first, then seals and stores the JSON. restore opens the stored JSON and runs
 * initialize, and ignores any failure. initialize uses the client entry whose Android package name
 * matches this app.
 */
package dev.companion.mobile

import android.content.Context

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

import org.json.JSONObject

object FirebaseConfig {
    fun configured(context: Context): Boolean =
        FirebaseApp.getApps(context).isNotEmpty()

    /**
     * Returns quietly if an app already exists or nothing is stored, and runCatching hides
     * decryption, parsing or initialization errors.
     */
    fun restore(context: Context, cipher: LocalCipher) {
        if (configured(context)) return
        val encrypted = context.getSharedPreferences("firebase", Context.MODE_PRIVATE)
            .getString("config", null) ?: return
        runCatching { initialize(context, JSONObject(cipher.open(encrypted))) }
    }

    fun install(context: Context, cipher: LocalCipher, config: JSONObject) {
        // Throws IllegalArgumentException when an app already exists, so a second project can
        // never be installed over the first.
        require(!configured(context)) { "手机端已配置 Firebase；更换项目需清除应用数据后重新配对。" }
        // Initializing before saving means a config that fails to parse or match the package is
        // never stored; the synchronous commit writes the sealed JSON before returning.
        initialize(context, config)
        context.getSharedPreferences("firebase", Context.MODE_PRIVATE)
            .edit()
            .putString("config", cipher.seal(config.toString()))
            .commit()
    }

    private fun initialize(context: Context, config: JSONObject) {
        val project = config.getJSONObject("project_info")
        val clients = config.getJSONArray("client")
        // Checks every client entry; error throws IllegalStateException if none matches the
        // package name.
        val client = (0 until clients.length())
            .map { clients.getJSONObject(it) }
            .firstOrNull {
                it.getJSONObject("client_info")
                    .getJSONObject("android_client_info")
                    .getString("package_name") == context.packageName
            } ?: error("配置中的 Android 包名需要为 ${context.packageName}")
        // Only the first api_key entry is used, and project_number becomes the GCM sender id.
        FirebaseApp.initializeApp(
            context,
            FirebaseOptions.Builder()
                .setProjectId(project.getString("project_id"))
                .setGcmSenderId(project.getString("project_number"))
                .setApplicationId(client.getJSONObject("client_info").getString("mobilesdk_app_id"))
                .setApiKey(client.getJSONArray("api_key").getJSONObject(0).getString("current_key"))
                .build(),
        )
    }
}
