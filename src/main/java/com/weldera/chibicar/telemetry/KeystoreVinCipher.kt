/*
 * Encrypts VIN bytes with an AES key in the Android Keystore that is created on first use. encrypt
 * puts the IV generated by the cipher in front of the ciphertext and tag. decrypt reads the first
 * 12 bytes as that IV and checks a 128-bit tag.
 */
package com.weldera.chibicar.telemetry

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** [VinCipher] over an AES/GCM key kept in the Android Keystore; the 12-byte IV leads the sealed
 *  bytes. The key is made on first use, and [destroy] deletes it. */
class KeystoreVinCipher(private val alias: String = "chibicar_vin") : VinCipher {
    private fun store() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * The keystore is loaded and the alias looked up on every call; a missing entry triggers key
     * generation.
     */
    private fun key(): SecretKey = store().getKey(alias, null) as? SecretKey
        ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").run {
            init(KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build())
            generateKey()
        }

    override fun encrypt(plain: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key())
        // Initialising without parameters lets the cipher pick a fresh IV, so two encryptions of
        // the same VIN differ.
        return c.iv + c.doFinal(plain)
    }

    override fun decrypt(data: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The input must hold the 12 IV bytes plus the 16-byte tag; altered bytes make doFinal
        // throw instead of returning data.
        c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, data, 0, 12))
        return c.doFinal(data, 12, data.size - 12)
    }

    /**
     * The next call to key() generates a new key, so bytes sealed earlier can no longer be
     * decrypted.
     */
    override fun destroy() = store().deleteEntry(alias)
}
