package dev.companion.mobile

import android.content.Context
import android.util.AtomicFile
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seals local data with AES-256-GCM. The key is made once at random and kept in the app's
 * no-backup storage, so a copied backup of the database cannot be opened. Sealed bytes are the
 * 12-byte IV followed by ciphertext and tag; a wrong key or altered bytes fail to open.
 */
class LocalCipher(context: Context) {
    private val key = SecretKeySpec(loadKey(File(context.noBackupFilesDir, "local-cipher.key")), "AES")
    private val random = SecureRandom()

    fun seal(plain: String): String = Base64.encodeToString(sealBytes(plain.toByteArray()), Base64.NO_WRAP)

    fun open(sealed: String): String = String(openBytes(Base64.decode(sealed, Base64.NO_WRAP)))

    fun sealBytes(plain: ByteArray): ByteArray {
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return iv + cipher.doFinal(plain)
    }

    fun openBytes(sealed: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, IV_BYTES))
        return cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES)
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12

        /** Locked so two ciphers built at once cannot write two different keys. */
        @Synchronized
        fun loadKey(file: File): ByteArray {
            val stored = AtomicFile(file)
            if (file.exists()) return stored.readFully()
            val created = ByteArray(32).also(SecureRandom()::nextBytes)
            val output = stored.startWrite()
            try {
                output.write(created)
                stored.finishWrite(output)
            } catch (e: Exception) {
                stored.failWrite(output)
                throw e
            }
            return created
        }
    }
}
