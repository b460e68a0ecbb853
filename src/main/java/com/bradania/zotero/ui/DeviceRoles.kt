package com.bradania.zotero.ui

/**
 * Resolves intent → role. [resolve] turns the choice into a role; auto follows the given
 * platform role, which defaults to [platformDefault].
 */
object DeviceRoles {
    /** The platform's default role. */
    val platformDefault: DeviceRole = DeviceRole.MOBILE

    /** Pure resolution. */
    fun resolve(choice: DeviceRoleChoice, platform: DeviceRole = platformDefault): DeviceRole =
        when (choice) {
            // AUTO takes the passed platform role, while explicit choices ignore it.
            DeviceRoleChoice.AUTO -> platform
            DeviceRoleChoice.MOBILE -> DeviceRole.MOBILE
            DeviceRoleChoice.DESKTOP -> DeviceRole.DESKTOP
        }
}
