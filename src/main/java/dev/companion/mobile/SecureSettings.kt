/*
 * Keeps the server address, session tokens and a few flags in a private preferences file, sealing
 * both tokens with the cipher on write and opening them on every read. Getters read the
 * preferences each time, so paired reflects the latest saved tokens. Every write uses commit,
 * which writes synchronously. Migrations record integer markers so each runs once, until clear
 * wipes the markers too.
 */
package dev.companion.mobile

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

// Los tokens se guardan cifrados con LocalCipher en SharedPreferences.
class SecureSettings(context: Context, private val cipher: LocalCipher) {
    private val preferences = context.getSharedPreferences("connection", Context.MODE_PRIVATE)
    var server: String
        get() = preferences.getString("server", "") ?: ""
        set(value) { preferences.edit().putString("server", value).commit() }
    /**
     * A missing key gives an empty string, so accessToken reads empty before pairing.
     */
    private fun secret(key: String): String =
        preferences.getString(key, null)?.let(cipher::open).orEmpty()
    val accessToken: String get() = secret("access")
    val refreshToken: String get() = secret("refresh")
    val deviceId: String get() = preferences.getString("device_id", "") ?: ""
    val expiresAt: Long get() = preferences.getLong("expires_at", 0)
    val isAdmin: Boolean get() = preferences.getBoolean("admin", false)
    val paired: Boolean get() = server.isNotBlank() && accessToken.isNotBlank()

    fun migrateDefaultEndpoint() {
        val current = preferences.getInt("endpoint_migration", 0)
        if (current >= 2) return
        // The marker is saved even when the server does not match, so the check runs only once.
        val editor = preferences.edit().putInt("endpoint_migration", 2)
        // Migra una sola vez el endpoint anterior conocido hacia el nuevo.
        if ("https://relay-host.example".isNotBlank() && server == "https://203.0.113.31:18780" && "https://relay-host.example".startsWith("https://") && "https://relay-host.example" != server) {
            editor.putString("server", "https://relay-host.example")
        }
        editor.commit()
    }

    var keepAlive: Boolean
        get() = preferences.getBoolean("keep_alive", true)
        set(value) { preferences.edit().putBoolean("keep_alive", value).commit() }

    var notificationPreview: Boolean
        get() = preferences.getBoolean("notification_preview", false)
        set(value) { preferences.edit().putBoolean("notification_preview", value).commit() }

    /**
     * Forces keep-alive on once, overriding an earlier false; later calls see marker 1 and return.
     */
    fun migrateBackgroundConnection() {
        if (preferences.getInt("background_migration", 0) >= 1) return
        preferences.edit().putBoolean("keep_alive", true).putInt("background_migration", 1).commit()
    }

    /**
     * A missing field makes getString throw before commit, so nothing is saved. Expiry is
     * absolute: an expires_in of 3600 stores now plus 3,600,000 ms.
     */
    fun saveTokens(json: JSONObject) {
        preferences.edit()
            .putString("access", cipher.seal(json.getString("access_token")))
            .putString("refresh", cipher.seal(json.getString("refresh_token")))
            .putString("device_id", json.getString("device_id"))
            .putBoolean("admin", json.optBoolean("is_admin", false))
            .putLong("expires_at", System.currentTimeMillis() + json.getLong("expires_in") * 1000)
            .commit()
    }

    fun clear() {
        preferences.edit().clear().commit()
    }
}
