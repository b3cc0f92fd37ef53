package com.weldera.chibicar.telemetry

/**
 * Seals and opens the persisted car details (VIN + the "sent" flag).
 */
interface VinCipher {
    /**
     * VinVault stores the whole result as the file and expects decrypt to reverse it.
     */
    fun encrypt(plain: ByteArray): ByteArray

    /** Opens a sealed blob. */
    fun decrypt(data: ByteArray): ByteArray

    /** Destroys the key. */
    fun destroy()
}
