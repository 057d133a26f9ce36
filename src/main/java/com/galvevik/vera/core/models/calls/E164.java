package com.galvevik.vera.core.models.calls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Resolves a dialed number to its international (E.164) form with the server, which knows the
 * enterprise's dial prefix and numbering plan: GET {V2_BASE_SERVICE}E164?number=... answers
 * {"number": the number asked, "e164": "+..."}.
 */
public class E164 {

    /**
     * RestClient drops a request without calling back when the session is gone or the server is
     * unreachable; the call then goes on with the number as dialed after this delay.
     */
    private static final long TIMEOUT_MS = 5000L;

    public interface Callback {
        void resolved(String number);

        void unresolved();
    }

    public String e164;

    /**
     * The callback runs on the main thread, once: resolved with the E.164 number, or unresolved on
     * any failure (an error status, an empty number, no answer in time).
     */
    public static void fetch(Context context, final String number, final Callback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        final AtomicBoolean done = new AtomicBoolean(false);
        final Runnable unresolved = () -> {
            if (done.compareAndSet(false, true)) {
                callback.unresolved();
            }
        };
        if (TextUtils.isEmpty(number)) {
            main.post(unresolved);
            return;
        }
        main.postDelayed(unresolved, TIMEOUT_MS);

        Map<String, String> query = new HashMap<>();
        query.put("number", number);
        RestClient.getInstance().executeGet(context, ConstsRest.V2_BASE_SERVICE + "E164", query, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                String resolved = null;
                try {
                    E164 e164 = new Gson().fromJson(reader, E164.class);
                    resolved = e164 != null ? e164.e164 : null;
                } catch (JsonParseException e) {
                    Logger.w("Cannot read the E164 answer: " + e.getMessage());
                }
                if (TextUtils.isEmpty(resolved)) {
                    main.post(unresolved);
                    return;
                }
                final String result = resolved;
                Logger.d("E164 " + number + " -> " + result);
                main.post(() -> {
                    if (done.compareAndSet(false, true)) {
                        main.removeCallbacks(unresolved);
                        callback.resolved(result);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot resolve " + number + " to E164: " + e.getMessage());
                main.post(unresolved);
            }
        });
    }
}
