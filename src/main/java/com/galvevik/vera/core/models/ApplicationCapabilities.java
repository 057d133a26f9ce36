/*
 * Decides which optional features are on by intersecting the capabilities the server reports with
 * a fixed set declared locally. saveServerCapabilities hands the raw JSON to
 * ApplicationRestricted.save, parses it, keeps each entry marked supported whose upper-cased name
 * is in the local set, persists that set in a private preferences file and swaps it into memory.
 * The constructor reloads the last persisted set, so checks answer before a fresh negotiation.
 * Most is...Supported methods then test an upper-cased constant for membership in that negotiated
 * set and log the result.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ApplicationCapabilities {

    /**
     * Capability names as the server spells them; mixed case is harmless because both the local
     * set and each server name are upper-cased before comparing.
     */
    private static final String IS_SOFTPHONE_OVERGSM_NEWAPI = "isSoftphoneOverGsmNewAPI";
    private static final String IS_CLEAR_HISTORY_SUPPORTED = "ISCLEARHISTORY";
    private static final String IS_SOFTPHONE_SETTINGS_V2 = "ISSOFTPHONESETTINGSV2";
    private static final String IS_ACDGROUP_SUPPORTED = "ISACDGROUP";
    private static final String IS_PARTIES_NOTIFICATION = "ISCALLPARTIESNOTIFICATION";
    private static final String IS_CALL_TOGGLE = "ISCALLTOGGLE";
    private static final String IS_FORWARDING_CRUD = "ISCRUDFORWARDING";
    private static final String IS_VOCIMEAIL_SETTINGS = "ISVOICEMAILSETTINGS";
    private static final String IS_PROFILE_UPDATE = "ISCONFIGUPDATE";
    private static final String IS_CONTACT_IMPORT = "ISIMPORTCONTACT";
    private static final String IS_GROUP_AS_FAVORITE = "ISGROUPASFAVORITE";
    private static final String IS_CALL_WAITING = "ISCALLWAITINGSUPPORTED";
    private static final String IS_AVAILABILITY_ATTTENDANT_SUPPORTED = "ISAVAILABILITYATTENDANT";
    private static final String IS_SCHEDULED_AGENDA = "ISSCHEDULEDAGENDA";
    private static final String IS_ACD_SUPERVISOR = "ISACDGROUPMANAGEMENT";

    /**
     * Negotiated names live in their own private preferences file under this key;
     * saveServerCapabilities clears that whole file before writing.
     */
    private static final String KEY_CAPABILIIIES = "supportedCapabilities";
    private static final String KEY_STORAGE_FILE_CAPABILIIIES = "capabilities-storage";

    private final Context context;
    /**
     * Holds upper-cased names only; saveServerCapabilities replaces it with a new set rather than
     * editing it.
     */
    private Set<String> negociatedCapabilities;

    /**
     * Upper-cased names used for the membership test during negotiation.
     */
    private static final Set<String> localCapabilitiesSupported = new HashSet<>();
    /**
     * Array form of the same names, each built as supported and not obsolete, returned as a copy
     * by getLocalCapabilities.
     */
    private static final Capability[] localCapabilities;

    static {
        // Names are upper-cased as they are added, e.g. isSoftphoneOverGsmNewAPI becomes
        // ISSOFTPHONEOVERGSMNEWAPI, and the set drops any duplicates.
        Set<String> set = new HashSet<>();
        set.add(IS_SOFTPHONE_OVERGSM_NEWAPI.toUpperCase());
        set.add(IS_CLEAR_HISTORY_SUPPORTED.toUpperCase());
        set.add(IS_AVAILABILITY_ATTTENDANT_SUPPORTED.toUpperCase());
        set.add(IS_SOFTPHONE_SETTINGS_V2.toUpperCase());
        set.add(IS_ACDGROUP_SUPPORTED.toUpperCase());
        set.add(IS_PARTIES_NOTIFICATION.toUpperCase());
        set.add(IS_CALL_TOGGLE.toUpperCase());
        set.add(IS_FORWARDING_CRUD.toUpperCase());
        set.add(IS_VOCIMEAIL_SETTINGS.toUpperCase());
        set.add(IS_PROFILE_UPDATE.toUpperCase());
        set.add(IS_CONTACT_IMPORT.toUpperCase());
        set.add(IS_GROUP_AS_FAVORITE.toUpperCase());
        set.add(IS_CALL_WAITING.toUpperCase());
        set.add(IS_SCHEDULED_AGENDA.toUpperCase());
        set.add(IS_ACD_SUPERVISOR.toUpperCase());

        // Sized from the set after deduplication, so every slot gets filled; slot order follows
        // HashSet iteration, not the order of the add calls.
        localCapabilities = new Capability[set.size()];
        int i = 0;
        for (String name : set) {
            localCapabilities[i] = new Capability(name, true, false);
            localCapabilitiesSupported.add(name.toUpperCase());
            i++;
        }

    }


    public ApplicationCapabilities(Context context) {
        this.context = context;
        // Reloads the last negotiated set so checks answer before any new negotiation; the
        // empty-set default makes every check false instead of failing on null.
        this.negociatedCapabilities = context.getApplicationContext()
                .getSharedPreferences(KEY_STORAGE_FILE_CAPABILIIIES, Context.MODE_PRIVATE)
                .getStringSet(KEY_CAPABILIIIES, Collections.emptySet());
    }

    /**
     * Parses server JSON shaped like {"capabilities":[{"name":...,"isSupported":...}]} and keeps
     * names that are both marked supported and declared locally. Example: entries isCallToggle
     * (true), ISACDGROUP (false) and ISUNKNOWN (true) leave only ISCALLTOGGLE.
     */
    public void saveServerCapabilities(String capabilities) {
        ApplicationRestricted.save(context, capabilities);
        Logger.d("Server capabilities " + capabilities);

        ServerCapabilities serverCapabilities = new Gson().fromJson(capabilities, ServerCapabilities.class);
        Context appContext = context.getApplicationContext();
        SharedPreferences sp = appContext.getSharedPreferences(KEY_STORAGE_FILE_CAPABILIIIES, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sp.edit();
        // Clearing drops capabilities from the previous negotiation, so a feature the server no
        // longer offers turns off even when the new list is empty.
        sharedPrefEditor.clear();

        // Keep only capabilities supported on both server and application side
        Set<String> capabilityNames = new HashSet<>();
        // When parsing yields no object or no list, an empty set is stored, which switches every
        // capability off.
        if (serverCapabilities != null && serverCapabilities.capabilities != null) {
            for (Capability capability : serverCapabilities.capabilities) {
                if (capability.isSupported && localCapabilitiesSupported.contains(capability.name.toUpperCase())) {
                    capabilityNames.add(capability.name.toUpperCase());
                    Logger.i("Negociated capability OK both side: " + capability.name);
                }
            }
        }
        sharedPrefEditor.putStringSet(KEY_CAPABILIIIES, capabilityNames);
        // apply writes to disk asynchronously, while the field below updates at once, so checks on
        // this instance see the new set immediately.
        sharedPrefEditor.apply();

        negociatedCapabilities = capabilityNames;
    }

    public boolean isAvailabilityAttendantSupported() {
        Logger.i("isAvailabilityAttendantSupported ?" + negociatedCapabilities.contains(IS_AVAILABILITY_ATTTENDANT_SUPPORTED.toUpperCase()));
        return negociatedCapabilities.contains(IS_AVAILABILITY_ATTTENDANT_SUPPORTED.toUpperCase());
    }

    public boolean isSoftphoneOverGSMNewAPISupported() {
        Logger.d("Capability isSoftphoneOverGSM API supported ?" + negociatedCapabilities.contains(IS_SOFTPHONE_OVERGSM_NEWAPI.toUpperCase()));
        return negociatedCapabilities.contains(IS_SOFTPHONE_OVERGSM_NEWAPI.toUpperCase());
    }

    public boolean isClearHistorySupported() {
        Logger.d("isCallHistoryClearSupported :" + negociatedCapabilities.contains(IS_CLEAR_HISTORY_SUPPORTED.toUpperCase()));
        return negociatedCapabilities.contains(IS_CLEAR_HISTORY_SUPPORTED.toUpperCase());
    }

    public boolean isSoftphoneSettingsV2Supported() {
        Logger.d("isSoftphoneSettingsV2Supported :" + negociatedCapabilities.contains(IS_SOFTPHONE_SETTINGS_V2.toUpperCase()));
        return negociatedCapabilities.contains(IS_SOFTPHONE_SETTINGS_V2.toUpperCase());
    }

    public boolean isACDGroupSupported() {
        // The lookup uses the upper-cased constant to match the upper-cased stored names.
        boolean v = negociatedCapabilities.contains(IS_ACDGROUP_SUPPORTED.toUpperCase());
        Logger.d("isACDGroupSupported :" + v);
        return v;
    }

    public boolean isCallPartiesNotificationSupported() {
        boolean v = negociatedCapabilities.contains(IS_PARTIES_NOTIFICATION.toUpperCase());
        Logger.d("isCallPartiesNotification supported: " + v);
        return v;
    }

    public boolean isCallToggleSupported() {
        boolean v = negociatedCapabilities.contains(IS_CALL_TOGGLE.toUpperCase());
        Logger.d("isCallToggle supported " + v);
        return v;
    }

    public boolean isForwardingCRUDSupported() {
        boolean v = negociatedCapabilities.contains(IS_FORWARDING_CRUD.toUpperCase());
        Logger.d("isForwardingCrud supported " + v);
        return v;
    }

    public boolean isVoicemailSettingsSUpported() {
        boolean v = negociatedCapabilities.contains(IS_VOCIMEAIL_SETTINGS.toUpperCase());
        Logger.d("isVoicemail supported " + v);
        return v;
    }

    public boolean isProfileUpdateSupported() {
        boolean v = negociatedCapabilities.contains(IS_PROFILE_UPDATE.toUpperCase());
        Logger.d("isProfile supported " + v);
        return v;
    }

    public boolean isContactImportSupported() {
        boolean v = negociatedCapabilities.contains(IS_CONTACT_IMPORT.toUpperCase());
        Logger.d("isContactImportSupported" + v);
        return v;
    }

    public boolean isGroupAsFavoriteSupported() {
        boolean v = negociatedCapabilities.contains(IS_GROUP_AS_FAVORITE.toUpperCase());
        Logger.d("isGroupAsFavoriteSupported" + v);
        return v;
    }

    public boolean isCallWaitingSupported() {
        boolean v = negociatedCapabilities.contains(IS_CALL_WAITING.toUpperCase());
        Logger.d("isCallWaiting supported " + v);
        return v;
    }

    public boolean isAgendaScheduledSupported() {
        boolean v = negociatedCapabilities.contains(IS_SCHEDULED_AGENDA.toUpperCase());
        Logger.d("isAgendaScheduled" + v);
        return v;
    }

    public boolean isACDGroupSupervisorSupported() {
        Logger.i("Force to false. Issue on backend > 10.2.41.");
        return false;
    }

    /**
     * The array copy is shallow: callers cannot replace entries in the static array but share the
     * Capability objects themselves.
     */
    public static Capability[] getLocalCapabilities() {
        return localCapabilities.clone();
    }

    /**
     * Serves both for the locally declared list and as the Gson target for each server entry,
     * whose JSON keys must match these field names.
     */
    static class Capability {
        String name = null;
        boolean isSupported = false;
        boolean isObsolete = false;

        public Capability(String name, boolean isSupported, boolean isObsolete) {
            this.name = name;
            this.isSupported = isSupported;
            this.isObsolete = isObsolete;
        }
    }

    /**
     * Gson target for the whole server reply, read by saveServerCapabilities.
     */
    private static class ServerCapabilities implements Serializable {
        String serverVersion = null;
        final Capability[] capabilities = new Capability[]{};
    }
}
