/*
 * Builds the app-wide objects once at process start, sharing a single LocalCipher among the
 * appearance store, Firebase config, settings and repository. Appearance loading is launched on IO
 * without being awaited, so it may finish after onCreate returns. Both settings migrations run
 * before the settings reach the repository.
 */
package dev.companion.mobile

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class CompanionApp : Application() {
    /**
     * Assigned only in onCreate, so reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: ChatRepository
        private set
    lateinit var appearance: AppearanceStore
        private set

    override fun onCreate() {
        super.onCreate()
        val cipher = LocalCipher(this)
        appearance = AppearanceStore(this, cipher)
        // Appearance settings are loaded off the main thread.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { appearance.load() }
        FirebaseConfig.restore(this, cipher)
        val settings = SecureSettings(this, cipher)
        settings.migrateDefaultEndpoint()
        settings.migrateBackgroundConnection()
        repository = ChatRepository(
            this,
            ChatDatabase.create(this),
            cipher,
            settings,
        )
        Notifications.createChannels(this)
    }
}
