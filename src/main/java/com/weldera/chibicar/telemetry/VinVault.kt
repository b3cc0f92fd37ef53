package com.weldera.chibicar.telemetry

import com.weldera.chibicar.obd.Vin
import java.io.File

/**
 * Persists the remembered car details encrypted at rest — the VIN plus the
 * "sent" flag — in [file], sealed by [cipher]. Any unreadable, corrupt, or invalid
 * store yields null and the file is deleted. Plaintext is `VIN|1` or `VIN|0`.
 */
class VinVault(private val file: File, private val cipher: VinCipher) {

    /** The stored record, or null if absent/unreadable/invalid (an unreadable or invalid store is deleted). */
    fun load(): VinRecord? {
        if (!file.isFile) return null
        // Any read or decrypt failure becomes null and falls into the delete branch below.
        val plain = runCatching { String(cipher.decrypt(file.readBytes()), Charsets.US_ASCII).split('|') }.getOrNull()
        val vin = plain?.getOrNull(0)
        // Exactly one '|' is required. Any second field other than "1" reads as not sent.
        if (plain?.size != 2 || vin == null || !Vin.isWellFormed(vin)) {
            file.delete() // corrupt or decrypts-but-invalid → no record, cleaned up
            return null
        }
        return VinRecord(vin, plain[1] == "1")
    }

    /**
     * Encrypts and replaces the record via a sibling `.part` file, which is
     * renamed over the old one. Only a well-formed VIN is stored.
     */
    fun save(r: VinRecord): Boolean {
        // An invalid VIN returns false without touching either file.
        if (!Vin.isWellFormed(r.vin)) return false
        return runCatching {
            val sealed = cipher.encrypt(("${r.vin}|${if (r.sent) 1 else 0}").toByteArray(Charsets.US_ASCII))
            file.parentFile?.mkdirs()
            val tmp = File(file.path + ".part")
            tmp.writeBytes(sealed)
            // The old file is deleted so renameTo can replace it. No record exists until the
            // rename succeeds, and its result is the save result.
            if (file.exists()) file.delete()
            tmp.renameTo(file)
        }.getOrDefault(false)
    }

    /**
     * Deletes the record and its `.part` sibling and destroys the key.
     */
    fun clear() {
        // Each step is guarded separately, so one failure does not skip the rest.
        runCatching { file.delete() }
        runCatching { File(file.path + ".part").delete() }
        runCatching { cipher.destroy() }
    }
}
