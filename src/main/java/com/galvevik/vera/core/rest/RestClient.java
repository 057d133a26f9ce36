/*
 * Singleton around one OkHttpClient that sends authenticated REST calls to the current domain and
 * reports results through callbacks. The request methods check credentials and server state, build
 * the full URL with normalizeURL and addQueries, add session headers with addHeaders, and enqueue
 * the call, so callbacks run on OkHttp's threads rather than the caller's. Successful bodies go to
 * onSuccess; non-2xx responses go through handleError, which passes a 401 to RestLogin and other
 * codes to RestKeepAlive or the callback. A certificate-pin mismatch posts
 * AuthenticationException(495) on the EventBus. The pinned client is shared with RestLogin for
 * login and 401 handling.
 */
package com.galvevik.vera.core.rest;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.DeviceProperties;
import com.galvevik.vera.core.models.Domain;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

public class RestClient {
    /*
    Headers
    */


    public static final String HEADER_KEY_ACCEPT = "Accept";
    public static final String HEADER_KEY_XAPP = "X-application";
    static final String HEADER_KEY_CONTENT_TYPE = "Content-Type";
    static final String HEADER_KEY_COOKIE = "Cookie";
    static final String HEADER_KEY_REFRESH_TOKEN = "X-Refresh-Token";
    public static final String HEADER_KEY_USER_AGENT = "User-Agent";

    static final String H_ACCEPT_VALUE = "application/json, text/plain, */*";


    /*
     * MediaTypes
     */

    static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType BITMAP = MediaType.parse("image/png");


    /**
     * Built eagerly at class load, so the client and its certificate pins exist before the first
     * getInstance call.
     */
    private static RestClient instance = new RestClient();
    /**
     * In seconds; applied to the connect, read and write timeouts alike.
     */
    static final long TIMEOUT = 25;
    private OkHttpClient okClient;

    public static RestClient getInstance() {
        return instance;
    }
    public static void setInstance(RestClient instance_) throws InvalidClassException {
        // Replacement is allowed only when the current call stack contains an androidx.test frame;
        // anywhere else it throws and the eager instance stays in place.
        if (!Arrays.toString(Thread.currentThread().getStackTrace()).contains("androidx.test.")) {
            throw new InvalidClassException("RestClient.setInstance is only intended for unit testing!");
        }
        instance = instance_;
    }


    /**
     * Constructor
     */
    private RestClient() {
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS);

        // Each host in RestTarget.PIN_CERTIFICATES is pinned to all of its listed pins; a server
        // whose chain matches none of them fails with SSLPeerUnverifiedException, which the
        // request callbacks turn into AuthenticationException(495).
        CertificatePinner.Builder cpb = new CertificatePinner.Builder();
        for (Map.Entry<String, String[]> entry : RestTarget.PIN_CERTIFICATES.entrySet()) {
            String[] values = entry.getValue();
            for (String v : values) {
                cpb = cpb.add(entry.getKey(), v);
            }
        }
        b.certificatePinner(cpb.build());
        okClient = b.build();
    }

    /**
     * Execute the passed get path with parameter
     *
     * @param context A valid context
     * @param path    api to call
     * @param params  params appended as queries
     */
    public void executeGet(Context context, final String path, final Map<String, String> params, final RestCallback callback) {
        // checkAuthentication reports a missing domain to the callback itself, but for a user who
        // is not logged it only publishes the credential state, so the callback then gets no call.
        if (!checkAuthentication(callback)) {
            Logger.w("Not autenticated. This is unexptected. Cannot execute Get " + path);
            return;
        }

        // When the server is known to be offline, no request is sent and the caller gets a
        // GenericException with status 0 whose parsed fields stay empty.
        if (!RestKeepAlive.checkServerOnLineAndDisplay()) {
            callback.onError(new GenericException(0, "Timeout"));
            return;
        }
        // The domain plus the path forms the base URL, and each params entry becomes an encoded
        // query parameter.
        final HttpUrl.Builder builder = addQueries(HttpUrl.parse(normalizeURL(App.getAppContext(), path)).newBuilder(), params);

        Request.Builder requestBuilder = new Request.Builder();
        HttpUrl url = builder.build();
        requestBuilder.url(url);
        requestBuilder = addHeaders(requestBuilder, false);
        Logger.i("Execute GET " + url);
        okClient.newCall(requestBuilder.build()).enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.w("RCV on Failure " + path + "  " + e.getMessage());
                        // Transport failures never reach this callback: a pin mismatch posts
                        // AuthenticationException(495), and anything else starts RestKeepAlive.
                        if (e instanceof SSLPeerUnverifiedException) {
                            EventBus.getDefault().post(new AuthenticationException(495));
                        } else {
                            RestKeepAlive.start();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        ResponseBody body = response.body();
                        if (response.isSuccessful() && body != null) {
                            try {
                                // Recorded before the stream is handed over, so the success time
                                // is stored even if the callback then throws.
                                Follow401.recordLastGetSuccess();
                                if (body.charStream() != null) {
                                    // The Reader is only valid until body.close() below, so
                                    // onSuccess must consume it before returning.
                                    callback.onSuccess(body.charStream());
                                } else {
                                    callback.onError(new GenericException(0, "Timeout"));
                                }
                            } catch (Exception e) {
                                // Exceptions thrown inside callback.onSuccess are also caught here
                                // and reported to the callback.
                                Logger.w("Error reading responsepath" + e.getMessage());
                                callback.onError(e);
                            }
                        } else {
                            Logger.w("RCV Unsuccessfull response " + path + " " + response.code());

                            handleError(callback, response);
                        }
                        if (body != null)
                            body.close();
                    }
                });
    }

    /**
     * Execute the passed get path with parameter
     *
     * @param context A valid context
     * @param path    api to call
     * @param params  params appended as queries
     */
    public void executeGetData(Context context, final String path, final Map<String, String> params, final String dataType, final RestDataCallback callback) {
        if (!checkAuthentication(callback)) {
            Logger.w("Not logged Cannot execute Get " + path);
            return;
        }

        if (!RestKeepAlive.checkServerOnLineAndDisplay()) {
            callback.onError(new GenericException(0, "Timeout"));
            return;
        }
        final HttpUrl.Builder builder = addQueries(HttpUrl.parse(normalizeURL(context, path)).newBuilder(), params);

        Request.Builder requestBuilder = new Request.Builder();
        HttpUrl url = builder.build();
        requestBuilder.url(url);
        // A non-empty dataType is sent as the Content-Type header in place of the JSON default.
        requestBuilder = addHeaders(requestBuilder, false, dataType);
        Logger.d("Execute GET " + url);
        okClient.newCall(requestBuilder.build()).enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (e instanceof SSLPeerUnverifiedException) {
                            EventBus.getDefault().post(new AuthenticationException(495));
                        } else {
                            // Unlike executeGet, failures other than a pin mismatch go to the
                            // callback instead of RestKeepAlive.
                            callback.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final ResponseBody body = response.body();
                        if (response.isSuccessful()) {
                            // bytes() loads the whole body into memory before the callback runs.
                            final byte[] bytes = body.bytes();
                            callback.onSuccess(bytes);
                        } else {
                            handleError(callback, response);
                        }
                        body.close();
                    }
                });
    }

    /**
     * Execute the passed upload fulepath with parameter
     *
     * @param context  A valid context
     * @param path     api to call
     * @param filePath path to uploadable file
     */
    public void uploadAudioFile(Context context, final String path, final String partName, final String filePath, final String fileName, final RestCallback callback) {
        if (!checkAuthentication(callback)) {
            Logger.w("Not logged. Cannot execute upload audio file" + filePath);
            return;
        }

        if (!RestKeepAlive.checkServerOnLineAndDisplay()) {
            callback.onError(new GenericException(0, "Timeout"));
            return;
        }

        // OkHttp reads the file when it writes the request body, so the file must still exist when
        // the call is actually sent.
        final File file = new File(filePath);
        final MediaType m4aFile = MediaType.parse("audio/mp4");

        // A single form part, where partName is the field name and fileName the file name sent to
        // the server, typed audio/mp4.
        final RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(partName, fileName, RequestBody.create(m4aFile, file))
                .build();

        final HttpUrl httpUrl = HttpUrl.parse(normalizeURL(App.getAppContext(), path));
        if (httpUrl == null) {
            Logger.w("Malformed url. cannot execute.");
            callback.onError(new Exception("Malformed URL. Internal error"));
            return;
        }

        final HttpUrl.Builder builder = addQueries(httpUrl.newBuilder(), null);
        Request.Builder requestBuilder = new Request.Builder();
        final HttpUrl url = builder.build();
        requestBuilder.url(url);
        // isJson is false because OkHttp takes the Content-Type, including the boundary, from the
        // multipart body.
        requestBuilder = addHeaders(requestBuilder, false).method("POST", requestBody);
        Logger.i("Execute POST finalURL" + filePath);
        okClient.newCall(requestBuilder.build()).enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (e instanceof SSLPeerUnverifiedException) {
                            EventBus.getDefault().post(new AuthenticationException(495));
                        } else {
                            RestKeepAlive.start();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ResponseBody body = response.body();
                        if (response.isSuccessful()) {
                            final Reader charStream = body.charStream();
                            callback.onSuccess(charStream);
                        } else {
                            handleError(callback, response);
                        }
                        body.close();
                    }
                });
    }

    /**
     * Shorthand with no explicit data type, so Content-Type depends only on isJson.
     */
    Request.Builder addHeaders(Request.Builder b, boolean isJson) {
        return addHeaders(b, isJson, null);
    }

    /**
     * Add mandatory headers
     *
     * @param b        Request builder
     * @param isJson   request body is JSON format
     * @param dataType Content type to be added in headers.
     * @return request builder
     */
    private Request.Builder addHeaders(Request.Builder b, boolean isJson, String dataType) {
        final Context context = App.getAppContext();
        // Credentials are read from storage on each call, so a new token or cookie applies to the
        // next request without rebuilding the client.
        Credentials.SessionCredentials sessionCred = (new Credentials()).getSessionCredentials(context);
        // Accept header (this one is mandatory)
        b.addHeader(HEADER_KEY_ACCEPT, H_ACCEPT_VALUE);

        // Application token header, with the session cookie if any.
        if (!TextUtils.isEmpty(sessionCred.getApplicationToken())) {
            b.addHeader(HEADER_KEY_XAPP, sessionCred.getApplicationToken());
            // The cookie is sent only together with an application token; a cookie without a token
            // is dropped.
            if (!TextUtils.isEmpty(sessionCred.getCookie()))
                b.addHeader(HEADER_KEY_COOKIE, sessionCred.getCookie());
        } else {
            Logger.e("No token available. Discard header xapp");
        }
        b.addHeader(RestClient.HEADER_KEY_USER_AGENT, DeviceProperties.formatUserAgent(context));

        // An explicit dataType takes precedence over isJson; e.g. dataType "image/png" with isJson
        // true sends image/png.
        if (dataType != null && dataType.length() > 0) {
            b.addHeader(HEADER_KEY_CONTENT_TYPE, dataType);
        } else if (isJson) {
            b.addHeader(HEADER_KEY_CONTENT_TYPE, "application/json");
        }
        return b;
    }

    /**
     * Add queries to the URL.
     *
     * @param builder URL being generated.
     * @param queries queries.
     */
    private HttpUrl.Builder addQueries(HttpUrl.Builder builder, final Map<String, String> queries) {
        // A null or empty map returns the builder untouched; otherwise the map's iteration order
        // sets the query order.
        if (queries != null && !queries.isEmpty()) {
            for (Map.Entry<String, String> param : queries.entrySet()) {
                builder.addQueryParameter(param.getKey(), param.getValue());
            }
        } else {
            return builder;
        }
        return builder;
    }

    /**
     * Check if user is authenticated <i>i.e.</i> doamin and xapp and cookie is valid
     *
     * @return true if a domain is set and the user is logged
     */
    private boolean checkAuthentication(ErrorHandler callback) {
        final Credentials credentials = new Credentials();
        final Context context = App.getAppContext();

        // A missing domain counts as a broken state: credentials are reset and the callback gets a
        // "Malformed URL" error.
        if (!Domain.hasDomain(context)) {
            Logger.w("No domain available. This is unexptected. Cannot Send requests");

            credentials.resetCredentials(context);
            callback.onError(new Exception("Malformed URL. Internal error"));
            return false;
        }

        // For a user who is not logged, the callback is not called; publishState lets listeners of
        // the credential state react instead.
        if (credentials.getSessionCredentials(context).isLogged()) {
            return true;
        } else {
            Logger.w("User not logged. credentials missing. move out.");
            credentials.publishState();
            return false;
        }
    }


    /**
     * Same flow as executeUpdate, but the body is a single multipart form part built from raw
     * bytes.
     */
    private void executeUpdateMultiPart(final String method, final Context context, final String path, final Map<String, String> queries, final byte[] data, final MediaType mediaType, final RestCallback callback) {

        if (!checkAuthentication(callback)) {
            Logger.w("Not logged Cannot execute " + method + " " + path);
            return;
        }
        // Uses isServerOnline rather than checkServerOnLineAndDisplay, and the error carries
        // "TimeoutException" as its body.
        if (!RestKeepAlive.isServerOnline()) {
            Logger.w("Server offLine. Cannot execute Get " + path);
            callback.onError(new GenericException(0, "TimeoutException"));
            return;
        }

        final HttpUrl httpUrl = HttpUrl.parse(normalizeURL(App.getAppContext(), path));
        if (httpUrl == null) {
            Logger.w("Malformed url. cannot execute.");
            callback.onError(new Exception("Malformed URL. Internal error"));
            return;
        }

        final HttpUrl.Builder builder = addQueries(httpUrl.newBuilder(), queries);

        // The part name and file name are fixed, so this only fits endpoints that expect an
        // "avatar" field; data is sent with the given mediaType.
        final RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("avatar", "starshooting.png", RequestBody.create(mediaType, data))
                .build();

        Request.Builder requestBuilder = new Request.Builder();
        final HttpUrl url = builder.build();
        requestBuilder.url(url);
        requestBuilder = addHeaders(requestBuilder, false).method(method, requestBody);
        Logger.d("Execute " + method + " " + url);
        okClient.newCall(requestBuilder.build()).enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (e instanceof SSLPeerUnverifiedException) {
                            EventBus.getDefault().post(new AuthenticationException(495));
                        } else {
                            RestKeepAlive.start();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ResponseBody body = response.body();
                        if (response.isSuccessful()) {
                            final Reader charStream = body.charStream();
                            callback.onSuccess(charStream);
                        } else {
                            handleError(callback, response);
                        }
                        body.close();
                    }
                });
    }


    /**
     * Use the given method to update a path.
     *
     * @param context  A valid context
     * @param path     api to call
     * @param queries  params appended as queries
     * @param jsonBody optional JSON body
     */
    private void executeUpdate(final String method, final Context context, final String path, final Map<String, String> queries, final String jsonBody, final RestCallback callback) {

        if (!checkAuthentication(callback)) {
            Logger.w("Not logged Cannot execute " + method + " " + path);
            return;
        }

        if (!RestKeepAlive.checkServerOnLineAndDisplay()) {
            callback.onError(new GenericException(0, "Timeout"));
            return;
        }

        final HttpUrl httpUrl = HttpUrl.parse(normalizeURL(App.getAppContext(), path));
        if (httpUrl == null) {
            Logger.w("Malformed url. cannot execute.");
            callback.onError(new Exception("Malformed URL. Internal error"));
            return;
        }

        final HttpUrl.Builder builder = addQueries(httpUrl.newBuilder(), queries);
        Request.Builder requestBuilder = new Request.Builder();
        final HttpUrl url = builder.build();
        requestBuilder.url(url);
        RequestBody rB;
        // An empty body is still supplied for a null or empty JSON string, because OkHttp's
        // Request.Builder.method requires a body for POST and PUT.
        if (jsonBody != null && !jsonBody.isEmpty()) {
            rB = RequestBody.create(JSON, jsonBody);
        } else {
            rB = RequestBody.create(null, new byte[0]);
        }
        // Content-Type comes from the body's media type: JSON when text is given, none for the
        // empty body.
        requestBuilder = addHeaders(requestBuilder, false).method(method, rB);
        Logger.i("Execute " + method + " " + url + " Body XXX");
        okClient.newCall(requestBuilder.build()).enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (e instanceof SSLPeerUnverifiedException) {
                            EventBus.getDefault().post(new AuthenticationException(495));
                        } else {
                            RestKeepAlive.start();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ResponseBody body = response.body();
                        if (response.isSuccessful()) {
                            final Reader charStream = body.charStream();
                            callback.onSuccess(charStream);
                        } else {
                            handleError(callback, response);
                        }

                        body.close();
                    }
                });
    }

    public void executeDelete(final Context context, final String path, final Map<String, String> queries, final RestCallback callback) {
        // DELETE always passes a null body, so it goes out with the empty byte body.
        executeUpdate("DELETE", context, path, queries, null, callback);
    }

    public void executePut(final Context context, final String path, final Map<String, String> queries, final String jsonBody, final RestCallback callback) {
        executeUpdate("PUT", context, path, queries, jsonBody, callback);
    }

    public void executePostData(final Context context, final String path, final Map<String, String> queries, final byte[] data, final MediaType mediaType, final RestCallback callback) {
        // Routes to the multipart builder, so data is posted as the "avatar" part.
        executeUpdateMultiPart("POST", context, path, queries, data, mediaType, callback);
    }

    public void executePost(final Context context, final String path, final Map<String, String> queries, final String jsonBody, final RestCallback callback) {
        executeUpdate("POST", context, path, queries, jsonBody, callback);
    }

    public void executeLogin(final Context context, final String id, final String password, final String url) {
        // Login runs on the same pinned client, with results handled inside RestLogin.
        new RestLogin(this.okClient, context).execute(id, password, url);
    }

    public void executeLogout(final Context context, final RestCallback rcb) {

        final Credentials credentials = new Credentials();

        // Logout is sent only when the user is logged and the server is online; in both branches
        // local credentials end up reset and published.
        if (checkAuthentication(rcb) && RestKeepAlive.isServerOnline()) {
            String path = ConstsRest.V2_BASE_AUTH + "MobileLogout";
            final String servicePath = normalizeURL(context, path);

            Request.Builder requestBuilder = new Request.Builder().url(servicePath);
            requestBuilder = addHeaders(requestBuilder, false);

            Logger.i("Execute Logout");

            // Credentials are cleared after addHeaders has read them, so the request still carries
            // the token and cookie of the session being ended.
            credentials.resetCredentials(context);
            credentials.publishState();

            okClient.newCall(requestBuilder.build()).enqueue(
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A failed logout request is only logged; the callback gets no call,
                            // although local credentials are already reset.
                            Logger.e(e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            Logger.d("On logout response success ? " + response.request().toString());
                            response.body().close();
                            // Any response, whatever its status, counts as logged out and reports
                            // onSuccess(null).
                            rcb.onSuccess(null);
                        }
                    });
        } else {
            Logger.w("Not logged or Server offline cannot execute properly Logout");
            // Without a domain, checkAuthentication has already reported the error.
            final boolean hasDomain = Domain.hasDomain(context);
            credentials.resetCredentials(context);
            credentials.publishState();
            // With a domain present, the cause was a user who is not logged or a server that is
            // offline, and the callback has not been told yet.
            if (hasDomain) {
                rcb.onError(new Exception("not logged"));
            }
        }
    }

    /**
     * get the URL to be be used according to the passed path
     *
     * @param context a valid context (not null)
     * @param path    the last part of the URL
     * @return the complete URL
     */
    public String normalizeURL(final Context context, final String path) {
        final String url = Domain.getDomain(context);
        if (url == null) {
            Logger.e("Cannot normalize URL. No domain available. This is unexpected");
            return path;
        }
        return url.concat(path);
    }

    /**
     * Returns the shared client that carries the pins and timeouts set in the constructor.
     */
    public OkHttpClient getOkClient() {
        return this.okClient;
    }

    private void handleError(ErrorHandler callback, Response response) {
        Context ctx = App.getAppContext();
        // A 401 goes to RestLogin.logoutOn401 with the request URL and never reaches the callback.
        if (response.code() == 401) {
            new RestLogin(this.okClient, ctx).logoutOn401(response.request().url().toString());
        } else {
            GenericException e;
            ResponseBody body = response.body();
            String stringInResponse = null;
            try {
                // The body is read fully into a string so it can go to both RestKeepAlive and the
                // GenericException parser; a read failure leaves it null.
                stringInResponse = body.string();
            } catch (IOException ex) {
                Logger.d(ex.getMessage());
            }
            body.close();
            // A true result from RestKeepAlive.start means the error was handled there, so the
            // callback is not called.
            if (RestKeepAlive.start(response.code(), stringInResponse, ctx, false)) {
                return;
            }
            Logger.w("Receive HTTP error status code" + response.code() + " response body " + stringInResponse + " on Request " + response.request().method() + ":" + response.request().url().toString());

            e = new GenericException(response.code(), stringInResponse);
            // The popup is skipped for quiet callbacks and for 404, but the callback still
            // receives the exception in every case that reaches this point.
            if (!callback.isQuiet() && e.getReasonCode() != 404) {
                Logger.d("Send to error manager " + e.getReasonCode());
                ErrorManager.showPopup(ctx, R.string.error_dialog_500, e.getIstraReasonCode() != null ? e.getIstraReasonCode() : "", ErrorManager.ErrorLevel.WARNING);
            }
            callback.onError(e);
        }
    }
}
