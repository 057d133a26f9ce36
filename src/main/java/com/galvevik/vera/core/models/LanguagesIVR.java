package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;

import org.greenrobot.eventbus.EventBus;

/**
 * The languages the voice menus (IVR) can speak to the user. A fetch posts the list as a
 * Language[] on the EventBus; a failure posts an empty one.
 */
public class LanguagesIVR {

    private static final String URL_LANGUAGES = ConstsRest.V2_BASE_CONFIG + "LanguagesIVR";

    private static LanguagesIVR current = null;

    public int count = 0;
    public Language[] items = new Language[0];

    public static class Language {
        /**
         * The value of UserProfile.user.specificLanguage, e.g. "en".
         */
        public String code = null;
        /**
         * The name in the user's language, e.g. "French".
         */
        public String label = null;
        /**
         * The name in the language itself, e.g. "Français"; may be null.
         */
        public String labelCurrent = null;
    }

    /**
     * Posts the languages; they are read again unless they were already read and force is false.
     */
    public static void fetch(Context context, boolean force) {
        if (current != null && !force) {
            EventBus.getDefault().post(current.items);
            return;
        }
        RestClient.getInstance().executeGet(context, URL_LANGUAGES, null, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                LanguagesIVR languages = null;
                try {
                    languages = new Gson().fromJson(reader, LanguagesIVR.class);
                } catch (Exception e) {
                    Logger.w("Cannot read the IVR languages: " + e.getMessage());
                }
                if (languages == null || languages.items == null) {
                    EventBus.getDefault().post(new Language[0]);
                    return;
                }
                current = languages;
                EventBus.getDefault().post(languages.items);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot fetch the IVR languages: " + e.getMessage());
                EventBus.getDefault().post(new Language[0]);
            }
        });
    }
}
