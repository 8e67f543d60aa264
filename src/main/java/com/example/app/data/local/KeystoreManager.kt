/*
 * Hands out the passphrase for the database, keeping it in an encrypted preferences file only as
 * ciphertext under an AES-GCM key held in Android Keystore. getSecureDbPassphrase is the only
 * entry point: it opens the preferences through buildEncryptedPrefs, then decrypts the stored blob
 * or, when either entry is missing, creates, encrypts and saves a new 64-character hex passphrase.
 * Every encrypt and decrypt goes through getOrCreateKeystoreKey, so both use the same Keystore
 * alias. The char/byte helpers pack each char as two bytes, so that decrypting gives back exactly
 * the chars that were encrypted.
 */
package com.example.app.data.local

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Provides the database passphrase.
 *
 * Strategy:
 *   1. At first launch, generate a cryptographically random 256-bit passphrase.
 *   2. Encrypt it with a key generated in Android Keystore (hardware-backed where available).
 *   3. Store the encrypted blob + IV in EncryptedSharedPreferences.
 *   4. On subsequent launches, decrypt the passphrase from Keystore and return it.
 *
 * The passphrase is only stored encrypted — never written to a plain file.
 *
 * If Keystore access fails before any passphrase is stored, a fresh one is generated and stored
 * instead; a stored passphrase is never replaced, and a failure to read it goes to the caller.
 */
class KeystoreManager(private val context: Context) {

    companion object {
        private const val TAG = "KeystoreManager"
        private const val KEY_ALIAS = "KhataWallah_DB_Key_v1"
        private const val PREFS_FILE = "khata_keystore_prefs"
        private const val PREFS_KEY_ENCRYPTED_PASS = "encrypted_db_passphrase"
        private const val PREFS_KEY_IV = "db_passphrase_iv"
        private const val AES_MODE = "AES/GCM/NoPadding"
        /**
         * Tag length in bits, given to GCMParameterSpec when decrypting.
         */
        private const val GCM_TAG_LENGTH = 128
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
    }

    /**
     * Returns the SQLCipher database passphrase.
     * Generates + stores one on first call; subsequent calls decrypt from Keystore.
     */
    fun getSecureDbPassphrase(): CharArray {
        // An exception in this block ends in rotateKey only while no passphrase is stored; a failed
        // decryption of an existing blob goes to the caller, so the stored passphrase is kept.
        var stored = false
        return try {
            val prefs = buildEncryptedPrefs()
            val storedB64 = prefs.getString(PREFS_KEY_ENCRYPTED_PASS, null)
            val ivB64 = prefs.getString(PREFS_KEY_IV, null)

            // Both entries must be present. If only one exists, the first-launch branch overwrites
            // both.
            if (storedB64 != null && ivB64 != null) {
                // Subsequent launch — decrypt from Keystore
                stored = true
                decryptPassphrase(storedB64, ivB64)
            } else {
                // First launch — generate + persist
                val newPassphrase = generateRandomPassphrase()
                // This ivB64 shadows the outer one, which is null on this branch.
                val (encryptedB64, ivB64) = encryptPassphrase(newPassphrase)
                // apply() writes in the background, so the passphrase is returned before the write
                // is known to be on disk.
                prefs.edit()
                    .putString(PREFS_KEY_ENCRYPTED_PASS, encryptedB64)
                    .putString(PREFS_KEY_IV, ivB64)
                    .apply()
                Log.i(TAG, "New DB passphrase generated and stored in Keystore-backed prefs")
                newPassphrase
            }
        } catch (e: Exception) {
            if (stored) throw e
            Log.e(TAG, "Keystore access failed, rotating key: ${e.message}")
            // Rotation fallback: regenerate rather than crash entirely
            rotateKey()
        }
    }

    /** Generate the AES-256 key in the hardware Keystore (idempotent). */
    private fun getOrCreateKeystoreKey(): SecretKey {
        // The AndroidKeyStore KeyStore must be loaded, with a null parameter, before aliases can
        // be queried.
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        // The existing key is reused so that blobs encrypted on earlier launches can still be
        // decrypted.
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (keyStore.getEntry(KEY_ALIAS, null) as KeyStore.SecretKeyEntry).secretKey
        }
        // GCM with no padding matches AES_MODE. No user authentication is required, so the key
        // works without any unlock prompt.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(false)
            .build()
        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        keyGen.init(spec)
        return keyGen.generateKey().also {
            Log.i(TAG, "New AES-256 key generated in Android Keystore")
        }
    }

    private fun encryptPassphrase(passphrase: CharArray): Pair<String, String> {
        val key = getOrCreateKeystoreKey()
        val cipher = Cipher.getInstance(AES_MODE)
        // No IV is passed here, so the cipher chooses one. It is read back from cipher.iv and must
        // be stored beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        // For a 64-char passphrase this gives 128 bytes, which are encrypted into the ciphertext
        // plus the GCM tag.
        val passphraseBytes = charArrayToBytes(passphrase)
        val encrypted = Base64.encodeToString(cipher.doFinal(passphraseBytes), Base64.NO_WRAP)
        passphraseBytes.fill(0) // zero sensitive bytes after use
        return encrypted to iv
    }

    private fun decryptPassphrase(encryptedBase64: String, ivBase64: String): CharArray {
        val key = getOrCreateKeystoreKey()
        val cipher = Cipher.getInstance(AES_MODE)
        val iv = Base64.decode(ivBase64, Base64.NO_WRAP)
        // GCM checks the tag in doFinal. A changed blob, a changed IV or a different key makes it
        // throw, and getSecureDbPassphrase catches that.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH, iv))
        val decrypted = cipher.doFinal(Base64.decode(encryptedBase64, Base64.NO_WRAP))
        // The chars are built first, and only then are the plaintext bytes zeroed by also.
        return bytesToCharArray(decrypted).also {
            decrypted.fill(0) // zero after conversion
        }
    }

    /**
     * Each of the 32 bytes becomes two lowercase hex digits. Formatting a Byte with %02x uses its
     * unsigned value, so 10 gives "0a" and -1 gives "ff", and the result is always 64 chars.
     */
    private fun generateRandomPassphrase(): CharArray {
        // 32 random bytes → 64 hex chars
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        val hex = bytes.joinToString("") { "%02x".format(it) }
        return hex.toCharArray().also { bytes.fill(0) }
    }

    /** Emergency key rotation — regenerates the passphrase and stores it encrypted. */
    private fun rotateKey(): CharArray {
        // Called only from the catch in getSecureDbPassphrase, while no passphrase is stored.
        Log.w(TAG, "Key rotation triggered — new passphrase generated")
        val newPass = generateRandomPassphrase()
        // If encrypting or storing fails, the error is logged and thrown: a passphrase that is kept
        // nowhere is never returned.
        try {
            val (encB64, ivB64) = encryptPassphrase(newPass)
            buildEncryptedPrefs().edit()
                .putString(PREFS_KEY_ENCRYPTED_PASS, encB64)
                .putString(PREFS_KEY_IV, ivB64)
                .apply()
        } catch (e: Exception) {
            Log.e(TAG, "Key rotation also failed: ${e.message}")
            throw e
        }
        return newPass
    }

    /**
     * A failure to create the preferences is handled once: the file is cleared, the master key
     * alias is deleted, and creation is tried again. A second failure is not caught here and goes
     * up to the caller.
     */
    private fun buildEncryptedPrefs(): SharedPreferences {
        return try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context, PREFS_FILE, masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.e(TAG, "EncryptedSharedPreferences corrupted: ${e.message}. Wiping and regenerating.")
            // Wipe the corrupted files
            context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().clear().apply()
            
            // Explicitly delete the corrupted Keystore alias so a new one is generated
            try {
                val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
                // Deleting MasterKey's default alias makes the MasterKey.Builder below create a
                // new master key, not reuse the old one.
                keyStore.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            } catch (keyEx: Exception) {
                Log.e(TAG, "Failed to delete corrupted Keystore entry: ${keyEx.message}")
            }
            
            // Retry initialization
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context, PREFS_FILE, masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
    }

    /**
     * Each char is split big-endian into a high byte and a low byte. For example, 'a' (0x0061)
     * becomes 0x00, 0x61, and 64 chars give 128 bytes.
     */
    private fun charArrayToBytes(chars: CharArray): ByteArray {
        val bytes = ByteArray(chars.size * 2)
        for (i in chars.indices) {
            bytes[i * 2] = (chars[i].code shr 8).toByte()
            bytes[i * 2 + 1] = chars[i].code.toByte()
        }
        return bytes
    }

    /**
     * This reverses charArrayToBytes. An odd length drops the last byte. Masking the low byte with
     * 0xFF stops sign extension: 0x00, 0xE9 gives 0x00E9 and not 0xFFE9.
     */
    private fun bytesToCharArray(bytes: ByteArray): CharArray {
        val chars = CharArray(bytes.size / 2)
        for (i in chars.indices) {
            chars[i] = ((bytes[i * 2].toInt() shl 8) or (bytes[i * 2 + 1].toInt() and 0xFF)).toChar()
        }
        return chars
    }
}
