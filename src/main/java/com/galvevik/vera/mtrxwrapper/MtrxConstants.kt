/*
 * Shared constants: REST router paths on the server, the preference file and key names, community
 * room alias prefixes, key backup loading modes and passphrase policy names.
 */
package com.galvevik.vera.mtrxwrapper

object MtrxConstants {
    // Base path on matrix server:
    const val BASE_PATH : String ="/restletrouter/"

    const val V2_BASE : String = "/restletrouter/v2/mobile/"
    const val V2_BASE_MTRXOVERLAY : String = "/restletrouter/v2/mobile/mtrx/"

    /**
     * Built from BASE_PATH, so it expands to /restletrouter/v2/mobile/mtrx/CommunityChatRoom,
     * which sits under V2_BASE_MTRXOVERLAY.
     */
    const val URL_COMMUNITYROOMS: String = "${BASE_PATH}v2/mobile/mtrx/CommunityChatRoom"

    const val URL_ANNOUNCEMENTROOMS: String = "${BASE_PATH}v2/mobile/mtrx/AnnouncementRoom"

    // preference file names.
    const val KEY_STORAGE_FILE = "mtrx-storage"
    // Key for Istradesk prefix (varies for Test Plateforms)
    const val KEY_ISTRAPREFIX = "istraPrefix"

    // Community room alias prefixes:
    internal const val COMMUNITY_ROOM_GROUPEXTENSION_ALIAS = "#comgroupextension_"
    internal const val COMMUNITY_ROOM_GROUPACD_ALIAS = "#comgroupacd_"
    internal const val COMMUNITY_ROOM_GROUPPAGING_ALIAS = "#comgrouppaging_"

    internal const val COMMUNITY_ROOM_PUBLIC_ALIAS = "#compublic_"

    internal const val COMMUNITY_ROOM_ANNOUNCEMENT_ALIAS = "#comannouncement_"
    /**
     * Preference key in KEY_STORAGE_FILE that holds one of the MODE_ values below; MtrxControl
     * reads MODE_NA when nothing has been stored yet.
     */
    internal const val KEY_VERSION_LOADEDMODE = "backupKeysLoadedMode"
    const val MODE_AUTO = 20
    const val MODE_MANUAL = 21
    const val MODE_RESET = 22
    const val MODE_NA = 23

    internal const val PASSPHRASE_MAX_RETRY = 2
    internal const val POLICY_PASSPHRASE_AUTO_ONLY = "AutomatedPassphraseOnly"
    internal const val POLICY_PASSPHRASE_FORCE_MANUAL = "ForceManualPassphrase"
    internal const val POLICY_PASSPHRASE_USER_CHOICE_AUTO_OR_MANUAL = "UserChoiceOfAutomatedOrManualPassphrase"


}
