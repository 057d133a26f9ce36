package com.galvevik.vera.core.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.greenrobot.eventbus.EventBus;

/**
 * The credentials of the user: the REST session (token, cookie, two-step state) and the softphone
 * (SIP) account that the login answer carries. Both are kept in a private SharedPreferences file.
 * <p>
 * Every Credentials instance shares one live session object per process: RestLogin changes it
 * with its setters and then publishes the state, and every reader sees the change at once. Only
 * saveSessionCredentials writes it to storage.
 */
public class Credentials {

    private static final String KEY_STORAGE_FILE_CREDENTIALS = "credentials-storage";
    private static final String KEY_SESSION = "session";
    private static final String KEY_SOFTPHONE = "softphone";

    private static final Object LOCK = new Object();
    private static SessionCredentials session = null;
    private static SoftphoneCredentials softphone = null;
    private static boolean softphoneLoaded = false;

    /**
     * Posted on the EventBus each time the session may have changed. It carries nothing: the
     * subscriber reads the session again.
     */
    public static class State {
    }

    /**
     * The REST session. Only the token, refresh token and cookie are stored; the other fields
     * (transient) live for the process only.
     */
    public static class SessionCredentials {
        private String applicationToken = null;
        private String refreshToken = null;
        private String cookie = null;

        private transient boolean twoStepsAuthentication = false;
        private transient String mechanism2stepAuth = null;
        private transient String ussdPattern = null;
        private transient String ussdToken = null;
        private transient int additionalErrorCode = -1;
        private transient String valuesAllowed = null;
        /**
         * True when this session was opened by a login of the user in this process, false when
         * it was read back from storage.
         */
        private transient boolean loginByUser = false;

        /**
         * A session is logged once it has a token and no second authentication step is pending.
         */
        public boolean isLogged() {
            return !TextUtils.isEmpty(applicationToken) && !twoStepsAuthentication;
        }

        public boolean isLoginByUser() {
            return loginByUser;
        }

        public boolean isTwoStepsAuthentication() {
            return twoStepsAuthentication;
        }

        public String getApplicationToken() {
            return applicationToken;
        }

        public String getCookie() {
            return cookie;
        }

        /**
         * "sms", "ussd" or another mechanism; never null while two-step authentication is on.
         */
        public String getMechanism2stepAuth() {
            return mechanism2stepAuth == null ? "" : mechanism2stepAuth;
        }

        public String getUssdPattern() {
            return ussdPattern;
        }

        public String getUssdToken() {
            return ussdToken;
        }

        public String getValuesAllowed() {
            return valuesAllowed;
        }

        /**
         * -1 when the last attempt gave no error.
         */
        public int getAdditionalErrorCode() {
            return additionalErrorCode;
        }

        public void setApplicationToken(String applicationToken) {
            this.applicationToken = applicationToken;
        }

        public void setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
        }

        public void setCookie(String cookie) {
            this.cookie = cookie;
        }

        public void setTwoStepsAuthentication(boolean twoStepsAuthentication) {
            this.twoStepsAuthentication = twoStepsAuthentication;
        }

        public void setMechanism2stepAuth(String mechanism2stepAuth) {
            this.mechanism2stepAuth = mechanism2stepAuth;
        }

        public void setUssdPattern(String ussdPattern) {
            this.ussdPattern = ussdPattern;
        }

        public void setUssdToken(String ussdToken) {
            this.ussdToken = ussdToken;
        }

        public void setAdditionalErrorCode(int additionalErrorCode) {
            this.additionalErrorCode = additionalErrorCode;
        }

        public void setValuesAllowed(String valuesAllowed) {
            this.valuesAllowed = valuesAllowed;
        }
    }

    /**
     * The SIP accounts given by the MobileLogin answer: the standard one and the end-to-end
     * encrypted (E2EE) one. The JSON keys of the answer are the field names.
     */
    public static class SoftphoneCredentials {
        public String community = null;
        public String serverAddress = null;
        public String proxyAddress = null;
        public String registerId = null;
        public String devicePassword = null;
        public boolean tlsActivated = false;
        public boolean srtpActivated = false;
        public String serverCodecsEnabled = null;

        public String E2EE_proxyAddress = null;
        public String E2EE_registerId = null;
        public String E2EE_devicePassword = null;
        public boolean E2EE_tlsActivated = false;
        public boolean E2EE_srtpActivated = false;
    }

    /**
     * Never null: without a stored session an empty, not logged one is returned.
     */
    public SessionCredentials getSessionCredentials(Context context) {
        synchronized (LOCK) {
            if (session == null) {
                String json = getStorage(context).getString(KEY_SESSION, null);
                session = fromJson(json, SessionCredentials.class);
                if (session == null) {
                    session = new SessionCredentials();
                }
            }
            return session;
        }
    }

    /**
     * Stores the token, refresh token and cookie of the session, which becomes the live one. It
     * is called after a successful login, so the session counts as opened by the user.
     */
    public void saveSessionCredentials(Context context, SessionCredentials sessionCredentials) {
        synchronized (LOCK) {
            sessionCredentials.loginByUser = true;
            session = sessionCredentials;
            getStorage(context).edit().putString(KEY_SESSION, new Gson().toJson(sessionCredentials)).apply();
        }
        Logger.d("Session credentials saved");
    }

    /**
     * Reads the SIP accounts from the MobileLogin JSON answer and stores them. An answer without
     * a SIP account removes the stored one.
     */
    public void saveSoftphoneCredentials(Context context, String loginResponseJson) {
        SoftphoneCredentials parsed = fromJson(loginResponseJson, SoftphoneCredentials.class);
        synchronized (LOCK) {
            SharedPreferences.Editor editor = getStorage(context).edit();
            if (parsed == null || TextUtils.isEmpty(parsed.registerId)) {
                Logger.i("No softphone account in the login answer.");
                softphone = null;
                editor.remove(KEY_SOFTPHONE);
            } else {
                softphone = parsed;
                editor.putString(KEY_SOFTPHONE, new Gson().toJson(parsed));
            }
            softphoneLoaded = true;
            editor.apply();
        }
    }

    /**
     * @return the stored SIP accounts, or null when the last login gave none.
     */
    public SoftphoneCredentials getSoftphoneCredentials(Context context) {
        synchronized (LOCK) {
            if (!softphoneLoaded) {
                softphone = fromJson(getStorage(context).getString(KEY_SOFTPHONE, null), SoftphoneCredentials.class);
                softphoneLoaded = true;
            }
            return softphone;
        }
    }

    /**
     * Forgets the session and the SIP accounts, in memory and in storage.
     */
    public void resetCredentials(Context context) {
        synchronized (LOCK) {
            session = new SessionCredentials();
            softphone = null;
            softphoneLoaded = true;
            getStorage(context).edit().clear().apply();
        }
        Logger.i("Credentials reset");
    }

    /**
     * Tells the subscribers (Authentication) to read the session again.
     */
    public void publishState() {
        EventBus.getDefault().post(new State());
    }

    private static SharedPreferences getStorage(Context context) {
        return context.getApplicationContext().getSharedPreferences(KEY_STORAGE_FILE_CREDENTIALS, Context.MODE_PRIVATE);
    }

    private static <T> T fromJson(String json, Class<T> type) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonSyntaxException e) {
            Logger.w("Cannot read stored credentials: " + e.getMessage());
            return null;
        }
    }
}
