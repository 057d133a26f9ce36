/*
 * Fetches a self-service password reset URL from the server and publishes it as a sticky EventBus
 * event. fetch sends an asynchronous OkHttp GET with JSON and user-agent headers. Every outcome
 * posts a Sspr, including a missing base URL, a network failure, an error status and an unparsable
 * body. Its sspr field holds a value only when the server returned one that matches Android's web
 * URL pattern. Only a received response updates the static instance that getInstance returns.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.core.rest.RestTarget;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

/**
 * Call rest service to get SelfService Password Reset page
 */
public class Sspr {

    /**
     * Set only inside onResponse. It stays null after the no-URL path or a network failure, and
     * getInstance then hands out a fresh empty object.
     */
    private static Sspr instance = null;

    /**
     * Null unless the server sent a value that passed the web URL check.
     */
    public String sspr = null;


    private Sspr() {
        // empty for the moment
    }


    /**
     * Call server to get SPPR value
     */
    public static void fetch(final Context context) {

        final OkHttpClient okClient = RestClient.getInstance().getOkClient();
        // With no base URL an empty Sspr is still posted, so sticky subscribers get an answer
        // without any request being made.
        if (TextUtils.isEmpty(RestTarget.SSPR_BASE_URL)) {
            // No server url ! Nothing to do so !
            Logger.i("Cannot detect any URL SSPR. BuildTarget carrier");
            EventBus.getDefault().postSticky(new Sspr());
            return;
        }

        String serverUrl = RestTarget.SSPR_BASE_URL;
        final String url = serverUrl + ConstsRest.V2_BASE_AUTH + "Sspr";

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.addHeader("Accept", "application/json");
        builder.addHeader("X-application", "mobileApi");
        builder.addHeader("User-Agent", DeviceProperties.formatUserAgent(context));

        Logger.d("BuildTarget /" + url);
        okClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Unexpected error
                Logger.w("Unexpected ERROR " + e.getMessage());

                EventBus.getDefault().postSticky(new Sspr());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Response with no error
                // Keep data
                ResponseBody body = response.body();
                String str = null;
                try {
                    // The body is read into a string before it is closed. If reading fails, str
                    // stays null and the parse below fails into the empty-result branch.
                    str = Strings.getStringFromReader(body.charStream());
                } catch (Exception e) {
                    Logger.e("NO body ", e);
                }

                response.body().close();

                if (response.isSuccessful()) {
                    try {
                        // A null str makes Gson return null, so instance.sspr throws and the catch
                        // substitutes an empty Sspr.
                        instance = new Gson().fromJson(str, Sspr.class);
                        // The whole string must match the pattern. A rejected value is cleared,
                        // but the parsed object is still cached and posted.
                        if (instance.sspr == null || !Patterns.WEB_URL.matcher(instance.sspr).matches()) {
                            Logger.w("SSPR value is invalid " + instance.sspr);
                            instance.sspr = null;
                        }
                    } catch (Exception e) {
                        // invalid response from server
                        Logger.e("RCV invalid response from server. " + str);
                        instance = new Sspr();
                    }
                } else {
                    Logger.i("SSPR response " + response.code() + " " + str);
                    instance = new Sspr();
                }

                // Posted as sticky, so subscribers that register later still receive the latest
                // result.
                EventBus.getDefault().postSticky(instance);
            }
        });
    }


    public static Sspr getInstance() {
        return instance != null ? instance : new Sspr();
    }
}
