package com.weldera.chibicar.plugin

/**
 * The single source of truth for plugin features. The Settings switch list derives from [entries].
 *
 * - [defaultOn] is the default used when neither the user nor the server decides.
 * - [network] = true means the feature needs the internet.
 * - [serverCanDisable] = false means the server flag is never consulted for this feature.
 * - [userSwitch] = true renders a Settings switch.
 */
enum class Feature(
    val id: String,
    val defaultOn: Boolean = true,
    val network: Boolean = false,
    val serverCanDisable: Boolean = true,
    val userSwitch: Boolean = true,
) {
    /**
     * The id is the key for stored choices and server flags. Renaming one makes userChoices drop
     * the choices already stored under it.
     */
    DASH_STYLES("dashboard_styles", defaultOn = true, network = false, serverCanDisable = true, userSwitch = true),
    HUD("hud", defaultOn = true, network = false, serverCanDisable = true, userSwitch = true),
    SPLIT_MAP("split_map", defaultOn = true, network = false, serverCanDisable = true, userSwitch = true),
    MAINTENANCE("maintenance", defaultOn = true, network = false, serverCanDisable = true, userSwitch = true),
    PREFAILURE("prefailure", defaultOn = true, network = false, serverCanDisable = true, userSwitch = true),
    /**
     * This has no switch, so userChoices discards any stored "banner" choice. Only defaultOn and
     * the server flag decide it.
     */
    BANNER("banner", defaultOn = true, network = true, serverCanDisable = true, userSwitch = false),
    UPDATE_CHECK("update_check", defaultOn = true, network = true, serverCanDisable = true, userSwitch = true),
    /**
     * The server flag is ignored here, so the server cannot turn this feature off.
     */
    SERVER_FLAGS("server_flags", defaultOn = true, network = true, serverCanDisable = false, userSwitch = true),
    ;

    /** Switch-list label id. */
    val labelKey: String get() = "f_$id"

    companion object {
        /**
         * Declaration order is kept, so reordering entries reorders the switch list.
         */
        val SWITCHES: List<Feature> = entries.filter { it.userSwitch }

        /** Only stored choices naming a current user-switch feature survive. */
        fun userChoices(stored: Map<String, Boolean>): Map<String, Boolean> =
            stored.filterKeys { id -> SWITCHES.any { it.id == id } }
    }
}
