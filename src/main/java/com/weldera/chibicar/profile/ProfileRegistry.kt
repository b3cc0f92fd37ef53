package com.weldera.chibicar.profile

/**
 * Registered profiles by id, with an optional [ObdbRepository] consulted for
 * ids that are not registered.
 */
class ProfileRegistry {
    /**
     * Insertion order drives all(). Registering an id again replaces its profile but keeps its
     * first position.
     */
    private val profiles = LinkedHashMap<String, VehicleProfile>()
    /** Database backing; when null, unknown ids fall back to the generic profile. */
    var obdb: ObdbRepository? = null

    fun register(p: VehicleProfile) { profiles[p.id] = p }

    /** Registered profiles only. */
    fun all(): List<VehicleProfile> = profiles.values.toList()

    /** Stored id lookup: registered profiles first, then the database; null id or no
     *  match → generic fallback. */
    fun get(id: String?): VehicleProfile =
        id?.let { profiles[it] }
            ?: id?.let { obdb?.profileFor(it) }
            ?: GenericObdProfile

    /**
     * False for null or unknown ids, even though get() still returns the generic profile for them.
     * This may query the database.
     */
    fun has(id: String?): Boolean =
        id != null && (profiles.containsKey(id) || obdb?.profileFor(id) != null)

    companion object {
        fun withBuiltIns(): ProfileRegistry = ProfileRegistry().apply {
            register(GenericObdProfile)
            register(CherokeeKlProfile)
            register(LeafAze0Profile)
        }
    }
}
