/*
 * Hosts the Compose chat screen and routes incoming intents into it. The intent's data becomes the
 * pairing link, and a non-blank conversation_id extra selects a conversation, both at creation and
 * for each later intent. It also reports foreground visibility to the app repository, starts the
 * background connection on every start, and on API 33+ asks once for notification permission.
 */
package dev.companion.mobile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    lateinit var model: ChatViewModel
    internal val pairingLink = mutableStateOf<Uri?>(null)
    /**
     * The callback ignores the grant result, so the background connection starts whether the user
     * allows or denies notifications.
     */
    private val permission: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        BackgroundConnection.start(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        model = ViewModelProvider(this)[ChatViewModel::class.java]
        pairingLink.value = intent.data
        // Reading pairingLink.value inside the composition makes the screen recompose when
        // onNewIntent replaces the link.
        setContent { CompanionTheme { CompanionScreen(model, pairingLink.value) } }
        intent.getStringExtra("conversation_id")?.takeIf { it.isNotBlank() }?.let(model::select)
        val prefs = getPreferences(MODE_PRIVATE)
        // Ask for the notification permission only once per install
        if (Build.VERSION.SDK_INT >= 33 &&
            !prefs.getBoolean("notification-requested-015", false)
        ) {
            // The flag is saved before the permission check, so this block is skipped on every
            // later launch, even when the permission was already granted.
            prefs.edit().putBoolean("notification-requested-015", true).apply()
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        pairingLink.value = intent.data
        intent.getStringExtra("conversation_id")?.takeIf { it.isNotBlank() }?.let(model::select)
    }

    override fun onStart() { super.onStart(); (application as CompanionApp).repository.onForeground(true); BackgroundConnection.start(this) }
    override fun onStop() { (application as CompanionApp).repository.onForeground(false); super.onStop() }
}
