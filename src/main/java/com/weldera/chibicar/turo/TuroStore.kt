package com.weldera.chibicar.turo

/**
 * File-based persistence for Turo.
 *
 * Write-to-temp-then-atomic-rename means a crash mid-write leaves either the old file or the new
 * one, never a torn half. A broken reading is never deleted and never crashes the app: it is
 * moved aside and we start empty.
 */
class TuroStore(
    private val dir: java.io.File,
    private val log: (String) -> Unit = {},
) {
    private val main = java.io.File(dir, "turo.json")
    /** The computed trips on their own file. */
    private val tripsFile = java.io.File(dir, "trips.json")
    /** One CSV of raw samples per trip that keeps them. */
    private val samples = java.io.File(dir, "samples")
    /** Photo files. */
    val photos = java.io.File(dir, "photos")
    /** PDF files. */
    val pdf = java.io.File(dir, "pdf")

    fun load(): TuroData = read(main, TuroJson::read) ?: TuroData()

    fun save(d: TuroData): Boolean = write(main, TuroJson.write(d))

    fun loadTrips(): List<Trip> = read(tripsFile, TuroJson::readTrips) ?: emptyList()

    /**
     * Write the trips and delete every sample file that no trip with raw samples still owns.
     */
    fun saveTrips(l: List<Trip>): Boolean {
        val ok = write(tripsFile, TuroJson.writeTrips(l))
        if (ok) {
            // Pruning runs only after the trips file is written. On failure the old trips stay on
            // disk and keep their samples.
            val keep = l.filter { it.hasRaw }.map { t -> "${t.id}$CSV" }.toSet()
            // Null when the folder does not exist yet, so there is nothing to prune.
            samples.listFiles()?.forEach { f -> if (f.name !in keep) f.delete() }
        }
        return ok
    }

    /** Raw samples for one trip, replacing whatever was there. False for an unsafe id. */
    fun saveSamples(tripId: String, l: List<TripSample>): Boolean =
        safe(tripId) && write(java.io.File(samples, "$tripId$CSV"), l.joinToString("\n") { it.csv() })

    /** A trip's raw samples, empty if missing or unreadable. */
    fun loadSamples(tripId: String): List<TripSample> {
        if (!safe(tripId)) return emptyList()
        return try {
            // Lines that do not parse are skipped one by one, not the whole file.
            val f = java.io.File(samples, "$tripId$CSV").takeIf(java.io.File::isFile) ?: return emptyList()
            f.readLines().mapNotNull(TripSample::parse)
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Delete photos older than a day that are not in [used].
     */
    fun cleanPhotos(used: Set<String>, now: Long = System.currentTimeMillis()) {
        // Strictly older, so a photo exactly 24 h old is kept.
        photos.listFiles()?.forEach { f ->
            if (f.name !in used && now - f.lastModified() > FRESH_MS) f.delete()
        }
    }

    /** Delete the named photos outright. */
    fun deletePhotos(paths: Collection<String>) {
        paths.forEach { photo(it)?.delete() }
    }

    /**
     * Resolve a stored photo reference to a file, or null.
     *
     * Only a bare file name passes. A path with a separator, a leading dot, or that wants to
     * climb out is not a photo and is never opened.
     */
    fun photo(path: String): java.io.File? {
        if (!safe(path)) return null
        return java.io.File(photos, path)
    }

    private fun <T> read(f: java.io.File, parse: (String) -> T?): T? {
        if (!f.isFile) return null
        val parsed = try {
            parse(f.readText())
        } catch (_: Throwable) {
            null
        }
        // A parser returning null and one throwing are treated the same.
        if (parsed != null) return parsed
        log("turo: ${f.name} is broken, put aside")
        // Move the bad file aside instead of deleting it, so the next start does not read it again.
        try {
            // An older .bad is overwritten. If the move fails we still start empty.
            java.nio.file.Files.move(
                f.toPath(),
                java.io.File(f.path + ".bad").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: Throwable) {
        }
        return null
    }

    private fun write(f: java.io.File, text: String): Boolean {
        // Failures are logged with the exception type and reported as false.
        return try {
            f.parentFile?.mkdirs()
            // The temp file sits next to the target so the move stays in one folder, as
            // ATOMIC_MOVE needs. A leftover .part is overwritten by the next write.
            val tmp = java.io.File(f.path + ".part")
            tmp.writeText(text)
            java.nio.file.Files.move(
                tmp.toPath(),
                f.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE,
            )
            true
        } catch (e: Throwable) {
            log("turo: ${f.name} not written: ${e.javaClass.simpleName}")
            false
        }
    }

    companion object {
        /**
         * Separators are not in the class, and "." or ".." fail the leading-dot check below.
         */
        private val NAME = Regex("[A-Za-z0-9._-]{1,80}")
        private const val CSV = ".csv"
        /** A photo younger than this is never cleaned. */
        private const val FRESH_MS = 86_400_000L

        /** A bare, sane file name: no separators, no parent climbs, no hidden files. */
        fun safe(name: String): Boolean =
            NAME.matches(name) && !name.startsWith(".")
    }
}
