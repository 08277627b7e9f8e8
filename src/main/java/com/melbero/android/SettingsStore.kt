/*
 * Persists the server address, the receive flags and the device token in private preferences, with
 * the token encrypted by AES-GCM under an Android Keystore key and its IV stored next to it.
 * endpoint decrypts that pair. save always writes the flags, but replaces or clears the
 * credential, and drops the stored profile, only when the credential differs. credentialRevision
 * counts the credential changes this instance commits, so holders can notice a new login.
 */
package com.melbero.android

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SettingsStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val tokenKeyAlias = "melbero-device-token"
    var credentialRevision = 0
        private set

    val server get() = preferences.getString("server", "").orEmpty()
    val receive get() = preferences.getBoolean("receive", true)
    val autoStart get() = preferences.getBoolean("auto_start", true)
    val hideTask get() = preferences.getBoolean("hide_task", false)
    /**
     * Counts as configured even when the stored token can no longer be decrypted.
     */
    val configured get() = server.isNotEmpty() && preferences.contains("token")
    var profile: String?
        get() = preferences.getString("profile", null)
        set(value) { preferences.edit().putString("profile", value).apply() }

    fun endpoint(): Endpoint? {
        // Throws if the key is missing or the ciphertext fails GCM authentication; save absorbs
        // this with runCatching.
        val token = preferences.getString("token", null) ?: return null
        val iv = preferences.getString("iv", null) ?: return null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, tokenKey(), GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)))
        val value = String(cipher.doFinal(Base64.decode(token, Base64.NO_WRAP)), Charsets.UTF_8)
        return Endpoint(server, value)
    }

    fun save(endpoint: Endpoint?, receive: Boolean, autoStart: Boolean, hideTask: Boolean) {
        // An old token that cannot be decrypted reads as null, so any new endpoint counts as a
        // change.
        val previous = runCatching { endpoint() }.getOrNull()
        val editor = preferences.edit()
            .putBoolean("receive", receive)
            .putBoolean("auto_start", autoStart)
            .putBoolean("hide_task", hideTask)
        // Clearing counts as a change while any token is stored, even one that cannot be
        // decrypted; setting counts only when the new endpoint is not equal to the decrypted old
        // one.
        val credentialChanged = if (endpoint == null) previous != null || configured else endpoint != previous
        if (credentialChanged) {
            // The profile belongs to the old credential, so it is removed along with it.
            editor.remove("profile")
            if (endpoint == null) {
                editor.remove("server").remove("token").remove("iv")
            } else {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // No IV is passed, so the cipher creates a fresh one, and cipher.iv is stored
                // beside the ciphertext for decryption.
                cipher.init(Cipher.ENCRYPT_MODE, tokenKey())
                val token = cipher.doFinal(endpoint.token.toByteArray(Charsets.UTF_8))
                editor.putString("server", endpoint.server)
                    .putString("token", Base64.encodeToString(token, Base64.NO_WRAP))
                    .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            }
        }
        // commit writes synchronously, so credentialRevision moves only after the new values are
        // saved.
        if (!editor.commit()) throw IllegalStateException("保存设置失败")
        if (credentialChanged) credentialRevision += 1
    }

    /**
     * Uses apply, so unlike save it neither waits nor reports failure.
     */
    fun stopReceiving() { preferences.edit().putBoolean("receive", false).apply() }

    private fun tokenKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(tokenKeyAlias, null) as? SecretKey)?.let { return it }
        val key = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        key.init(
            KeyGenParameterSpec.Builder(
                tokenKeyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return key.generateKey()
    }
}
