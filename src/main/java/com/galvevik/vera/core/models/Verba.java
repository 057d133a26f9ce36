/*
 * Posts an empty JSON object to a per-user configuration endpoint and publishes the parsed Verba
 * on EventBus. An empty body, an unparsable body or a request error instead posts a Verba with
 * isError true and url null. Subscribers therefore tell the two cases apart by isError, not by the
 * presence of an event.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.Reader;

import org.greenrobot.eventbus.EventBus;

public class Verba {

    public String url = null;
    public boolean isError = false;

    public static void fetch(final Context context,final String remoteUri) {

        // remoteUri is inserted as a path segment, for example "u1" gives IUser/u1/loadVerbaUrl
        // under the config base.
        final String url = ConstsRest.V2_BASE_CONFIG + "IUser/" + remoteUri + "/loadVerbaUrl";

        RestClient.getInstance().executePost(context, url, null, "{}", new RestCallback(true) {

            @Override
            public void onSuccess(Reader body) {

                String str = Strings.getStringFromReader(body);
                if (TextUtils.isEmpty(str)) {
                    // nothing to do
                    Logger.i("Verba response invalid " + str);
                    pushVerbaError();
                    return;
                }

                try {
                    Verba oVerba = new Gson().fromJson(str, Verba.class);
                    Logger.i("Verba URL " + oVerba.url);
                    // Posted as non-sticky, so only subscribers registered at this moment receive
                    // it.
                    EventBus.getDefault().post(oVerba);
                } catch (Exception e) {
                    Logger.i("Verba response invalid " + str);
                    pushVerbaError();
                }

            }

            @Override
            public void onError(Exception e) {

                Logger.w("Unexpected error " + e.getMessage());
                pushVerbaError();
            }
        });


    }

    /**
     * Builds the error marker: a Verba whose url is still null and whose isError is true.
     */
    private static void pushVerbaError() {

        Verba verba = new Verba();
        verba.isError=true;

        EventBus.getDefault().post(verba);

    }
}
