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
 * The web applications of the user (the full web version of the service): GET
 * service/WebApplication. fetch posts the answer, which IstraWebViewActivity then reads with
 * getInstance.
 */
public class WebApplication {

    private static final String URL_WEB_APPLICATION = ConstsRest.V2_BASE_SERVICE + "WebApplication";

    private static volatile WebApplication instance = null;

    public static class WebApp {
        public String name;
        /**
         * Where the web application opens, with the user signed in.
         */
        public String urlLogin;
    }

    public WebApp[] webApps = new WebApp[0];

    /**
     * @return the last answer of fetch, null before
     */
    public static WebApplication getInstance() {
        return instance;
    }

    public static void fetch(Context context) {
        RestClient.getInstance().executeGet(context, URL_WEB_APPLICATION, null, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                WebApplication webApplication = null;
                try {
                    webApplication = new Gson().fromJson(reader, WebApplication.class);
                } catch (Exception e) {
                    Logger.w("Unreadable web applications " + e.getMessage());
                }
                if (webApplication == null) {
                    return;
                }
                if (webApplication.webApps == null) {
                    webApplication.webApps = new WebApp[0];
                }
                instance = webApplication;
                EventBus.getDefault().post(webApplication);
            }
        });
    }
}
