/*
 * Sends the mobile login POST and turns the outcome into session state. When no domain is stored,
 * the same request goes concurrently to each base URL in RestTarget.BASE_URL (discovery);
 * otherwise a single request goes to the stored domain. Each OkHttp callback may record its result
 * in the shared discoveryBundle and then calls allChecked, which in discovery waits until the
 * counter reaches the number of targets. The chosen bundle is passed to setupCredentials, error
 * codes are set on the session credentials, and publishState is called.
 */
package com.galvevik.vera.core.rest;

import android.content.Context;

import com.galvevik.vera.R;
import com.galvevik.vera.core.device.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.DeviceProperties;
import com.galvevik.vera.core.models.Domain;
import com.galvevik.vera.services.AppUpdateService;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RestLogin {

    /**
     * Gson target for a 412 body, so its field names must match the JSON keys.
     */
    private class TwoStep{
        String mechanism2stepAuth = "other";
        String ussdPattern = null;
        String token = null;
    }

    /**
     * Outcome of one login attempt. The first constructor marks a usable answer (2xx or 412) with
     * its tokens and cookie; the second marks any other answer or a transport failure and carries
     * no tokens.
     */
    private class DiscoveryBundle{
        final String platform;
        final int httpStatusCode;
        final String jsonResponse;
        final int index;
        final boolean isSuccess;
        final boolean isLoginByUser;
        final String xApplicationToken;
        final String xRefreshToken;
        final String cookie;

        DiscoveryBundle(String platform, int code, String xApplicationToken, String xRefreshToken, String cookie, String jsonResponse, int index, boolean isLoginByUser) {
            this.platform = platform;
            this.httpStatusCode = code;
            this.xApplicationToken = xApplicationToken;
            this.xRefreshToken = xRefreshToken;
            this.cookie = cookie;
            this.index = index;
            this.jsonResponse = jsonResponse;
            this.isSuccess = true;
            this.isLoginByUser = isLoginByUser;
        }

        DiscoveryBundle(String platform, int code, String jsonResponse, int index, boolean isLoginByUser) {
            this.platform = platform;
            this.httpStatusCode = code;
            this.xApplicationToken = null;
            this.xRefreshToken = null;
            this.cookie = null;
            this.index = index;
            this.jsonResponse = jsonResponse;
            this.isSuccess = false;
            this.isLoginByUser = isLoginByUser;
        }
    }
    
    /**
     * Number of discovery callbacks received so far; allChecked compares it with
     * targetArray.length to know when every platform has answered.
     */
    private AtomicInteger counter = new AtomicInteger();
    /**
     * Result kept for the final decision; it is written from OkHttp callback threads.
     */
    private DiscoveryBundle discoveryBundle = null;

    private OkHttpClient okClient;

    private String[] targetArray = {};
    /**
     * Decides whether allChecked waits for all targets or decides at once.
     */
    private boolean isDiscovery = true;
    private final String userAgent;
    private final Context context;

    /**
     * userAgent holds the application version.
     */
    RestLogin(OkHttpClient okClient, Context context) {
        this.okClient = okClient;
        this.context = context;
        userAgent = DeviceProperties.getApplicationVersion(context);
    }

    void execute(final String loginInformation, final String motPass, String jsonBody) {

        // Without a network only the popup is shown; no request is sent and no state changes.
        if (!ConnectivityReceiver.isDataNetworkConnected()){
            ErrorManager.showPopup(context.getApplicationContext(), R.string.error_dialog_timeout, "", ErrorManager.ErrorLevel.INFO,true);
            return;
        }

        String domain = Domain.getDomain(context);
        if (domain == null) {
            isDiscovery = true;
            discovery(loginInformation, motPass, jsonBody);
            return;
        }

        isDiscovery = false;
        // During a two-step login the cookie from the first step is sent back with the request.
        Credentials.SessionCredentials credSessionCredentials = new Credentials().getSessionCredentials(context);
        String cookie =  credSessionCredentials.isTwoStepsAuthentication() ? credSessionCredentials.getCookie() : null;

        // Index -1 marks a request that is not one of the discovery targets.
        executeConcurrentLogin(domain, loginInformation, motPass, jsonBody,-1, cookie);
    }

    /**
     * Always clears and publishes the credentials; the error is logged only when tag is non-null
     * and no 401 was recorded in the previous 300000 ms (5 minutes).
     */
    void logoutOn401(String tag){

        Credentials cred = new Credentials();

        // The previous timestamp is read before the new one is recorded. Example: a last 401 two
        // minutes ago gives 120000, below 300000, so nothing is logged.
        long last401 = Follow401.getLast401();
        Follow401.recordLast401Response();

        if (tag != null && 
                (last401 == -1 || (System.currentTimeMillis()-last401) > 300000)) {
            
            // Tags that contain Login get a prefix, which separates login-time 401s in the log.
            String retag = tag.contains("Login") ? "WHITE_LOGIN_"+tag : tag;
            retag += " lastSuccess " + Follow401.getLastSuccess();

            Throwable e = new Throwable("Response 401 on " + retag);
            Logger.i("ON 401" + e.getMessage() + " last Success " + Follow401.getLastSuccess() + " last401 " + last401);
            Logger.e("Session Expired on", e);
        }

        cred.resetCredentials(context);
        cred.publishState();
    }

    private void discovery(final String loginInformation, final String motPass, final String jsonBody) {

        // Every target is called at once, each with its array index, and allChecked runs on each
        // reply.
        targetArray = RestTarget.BASE_URL;

        Logger.i("Execute discovery login. List Target platform Flavor  examplecarrier");
        for(int i = 0; i< targetArray.length; ++i) {
            String baseUrl =  targetArray[i];
            executeConcurrentLogin(baseUrl, loginInformation, motPass, jsonBody, i, null);
        }
    }


    /**
     * Decision for a single stored-domain login. Credentials are applied first; then, for a failed
     * attempt, the HTTP status is mapped to an additional error code on the session, which is
     * published below.
     */
    private void simpleCheck(){
        Credentials cred = new Credentials();
        if (discoveryBundle != null) {

            setupCredentials(discoveryBundle);

            if (!discoveryBundle.isSuccess){
                Credentials.SessionCredentials sc = cred.getSessionCredentials(context);
                Logger.d("JSON response " + discoveryBundle.jsonResponse);
                switch (discoveryBundle.httpStatusCode) {
                    case 401:{
                        sc.setAdditionalErrorCode(retrieveServerCode(discoveryBundle.jsonResponse));
                        sc.setValuesAllowed(retrieveServerValues(discoveryBundle.jsonResponse));
                    }break;
                    case 403:
                        sc.setAdditionalErrorCode(40300);
                        break;
                    case 409:
                        sc.setAdditionalErrorCode(40900);
                        break;
                    // onFailure sets 0 for a transport failure other than an unverified SSL peer.
                    case 0:
                        sc.setAdditionalErrorCode(Integer.MIN_VALUE);
                        break;
                    // onFailure sets 495 when the SSL peer could not be verified.
                    case 495:
                        sc.setAdditionalErrorCode(49500);
                        break;
                    case 503:
                        sc.setAdditionalErrorCode(50300);
                        break;
                    // Any other status, for example 500, falls back to the generic login error
                    // 40102.
                    default:
                        sc.setAdditionalErrorCode(40102);
                }
            }
        }
        Logger.d("Session credential -> publish " + cred.getSessionCredentials(context).getAdditionalErrorCode() + " " + cred.getSessionCredentials(context).getValuesAllowed());
        cred.publishState();
    }
    
    /**
     * Maps the reason code carried in a 401 body to an app error code; a missing or unknown reason
     * gives 40102.
     */
    private int retrieveServerCode(String jsonResponse){
        GenericException error = new GenericException(401, jsonResponse);
        int resCode = 40102;
        String resIstraCode = error.getIstraReasonCode();
        // This guard is needed because a switch on a null String throws NullPointerException.
        if (resIstraCode == null){
            return resCode;
        }

        switch (resIstraCode) {
            case "ERR_1_LOGIN_PLMN_MISMATCH":
            case "ERR_1_LOGIN_MAIN_TERMINAL_NEEDED":
                resCode = 40104;
                break;
            case "ERR_1_LOGIN_CREATION_ERROR":
            case "ERR_1_LOGIN_CREATION_NOT_ALLOWED":
                resCode = 40105;
                break;
            case "ERR_LOGIN_NO_USSD":
            case "ERR_1_LOGIN_IMSI_MISMATCH":
            case "ROUTER_ERR_1_LOGIN_VALIDATION_ERROR":
                resCode = 40103;
                break;
            case "ROUTER_ERR_1_ACCOUNT_LOCKED":
                resCode = 40106;
                break;
        }
        return resCode;
    }

    /**
     * Allowed values are returned only for the main-terminal-needed reason; equalsIgnoreCase
     * against a null reason is false, which gives null.
     */
    private String retrieveServerValues(String jsonResponse){
        GenericException error = new GenericException(401, jsonResponse);
        if ("ERR_1_LOGIN_MAIN_TERMINAL_NEEDED".equalsIgnoreCase(error.getIstraReasonCode())) {
            return error.getIstraAdditionalValuesAllowed();
        }
        return null;
    }


    /**
     * Called once for every finished request, whether it failed or got a response.
     */
    private void allChecked(){

        if (!this.isDiscovery) {
            simpleCheck();
            return;
        }

        Credentials cred = new Credentials();
        // Example with two targets: the first callback gets 1, which is below 2, and returns; the
        // second gets 2 and decides.
        int count = counter.incrementAndGet();
        Logger.d("Discovery plateforms counter " + count + "/ "+ targetArray.length);
        if (count < targetArray.length) {
            return;
        }

        // A platform that accepted the login is stored as the domain, so later logins skip
        // discovery.
        if (discoveryBundle != null && discoveryBundle.isSuccess) {
            Logger.i("Discovery plateforms OK is :  " + discoveryBundle.platform);
            Domain.storeDomain(context, discoveryBundle.platform);
            setupCredentials(discoveryBundle);
        }else if (discoveryBundle != null && discoveryBundle.httpStatusCode == 401 && 40104 == retrieveServerCode(discoveryBundle.jsonResponse)){
            // A main-terminal-needed 401 still identifies the user's platform, so that domain is
            // stored too, with error 40104 and the allowed values.
            Domain.storeDomain(context, discoveryBundle.platform);
            int resCode = 40104;
            Credentials.SessionCredentials sc = cred.getSessionCredentials(context);
            sc.setAdditionalErrorCode(resCode);
            sc.setValuesAllowed(retrieveServerValues(discoveryBundle.jsonResponse));
        }else {
            Logger.i("Discovery. No target platform found. Generate 401 response");
            // No platform gave a usable answer or the 40104 case, so the generic error 40102 is
            // reported.
            cred.getSessionCredentials(context).setAdditionalErrorCode(40102);
        }
        cred.publishState();
    }


    private void executeConcurrentLogin(final String baseUrl, final String loginInformation, final String motPass, final String jsonBody, final int index, String cookie2Steps) {


        //create a Basic request
        Request.Builder builder = new Request.Builder();
        // Empty body by default, because OkHttp rejects a POST without a body.
        RequestBody body = RequestBody.create(null, new byte[0]);

        final String urlLogin = baseUrl.concat(ConstsRest.V2_BASE_AUTH + "MobileLogin");

        builder.url(urlLogin);
        // Basic auth, with the login prefixed by ENDUSER:.
        builder.addHeader("Authorization", okhttp3.Credentials.basic("ENDUSER:" + loginInformation, motPass));
        builder.addHeader("Accept", "application/json, text/plain, */*");
        builder.addHeader("X-application", "mobileApi" );
        builder.addHeader("User-Agent", DeviceProperties.formatUserAgent(context));

        // Set only when a two-step login continues.
        if (cookie2Steps != null) {
            builder.addHeader("Cookie" , cookie2Steps);
        }

        // A JSON body replaces the empty one.
        if (jsonBody != null ) {
            body = RequestBody.create(RestClient.JSON, jsonBody);
            builder.addHeader("Content-Type", "application/json");
        }

        builder.method("POST", body);
        Logger.d("Execute Loggin " + urlLogin + " cookie 2 steps : "+ (cookie2Steps != null));

        okClient.newCall(builder.build()).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException exception) {
                // Only a single-target login records the failure. In discovery a failing platform
                // is only counted, so another platform's answer can still be chosen.
                if (!RestLogin.this.isDiscovery){
                    int code = 0;
                    if (exception instanceof SSLPeerUnverifiedException){
                        code = 495;
                    }
                    Logger.d("RCV Failure " + code + " " + exception.getClass());
                    RestLogin.this.discoveryBundle = new DiscoveryBundle(baseUrl,code, null, index, true);
                }

                Logger.i("RCV Failure aptempt loginByUser to " + urlLogin);
                Logger.e(exception.getMessage());
                allChecked();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                Logger.i("RCV response loginByUser HttpStatus code " + response.code() + " form platform " + baseUrl);

                String json_string = null;
                ResponseBody body = response.body();
                try {
                    // A body that cannot be read leaves json_string null; the status code still
                    // decides the outcome.
                    json_string =  Strings.getStringFromReader(body.charStream());
                }catch(Exception e){
                    Logger.e("NO body " ,e);
                }
                // 412 counts as a usable answer: it starts two-step authentication and still
                // carries a cookie and tokens.
                if (response.isSuccessful() || response.code() == 412) {

                    List<String> cookies = response.headers("Set-Cookie");

                    String cookie = "";

                    // Each Set-Cookie header is cut to its name=value part, and the parts are
                    // joined with '; '. Example: 'a=1; Path=/' and 'b=2; HttpOnly' give 'a=1;
                    // b=2'.
                    for (String c : cookies) {
                        Logger.d("Cookie List entry received");
                        String s = c.split(";")[0];
                        cookie = cookie.isEmpty() ? cookie : cookie.concat("; ");
                        cookie = cookie.concat(s);
                    }

                    String xApplicationToken = response.header("X-application");
                    String xRefreshToken = response.header("X-Refresh-Token");

                    Logger.d("Cookie: " + !cookie.isEmpty() + " token/refreshToken " + (xApplicationToken != null) + " " + (xRefreshToken != null));
                    // The lock keeps this write from interleaving with the check-and-set below; a
                    // later usable answer replaces an earlier one.
                    synchronized (RestLogin.this) {
                        discoveryBundle = new DiscoveryBundle(baseUrl, response.code(), xApplicationToken, xRefreshToken, cookie, json_string, index, true);
                    }
                }else if (response.code() == 401 && json_string != null && 40104 == retrieveServerCode(json_string)){
                    synchronized (RestLogin.this) {
                        // A usable answer from another platform takes precedence over a 40104
                        // rejection.
                        if (discoveryBundle == null || !discoveryBundle.isSuccess) {
                            discoveryBundle = new DiscoveryBundle(baseUrl,response.code(), json_string, index, true);
                        }
                    }
                }else if (!RestLogin.this.isDiscovery){
                    // Reached only outside discovery; in discovery other statuses are ignored, as
                    // failures are.
                    discoveryBundle = new DiscoveryBundle(baseUrl,response.code(), json_string, index, true);
                }

                body.close();
                // Counted for every response, whatever its status.
                allChecked();
            }
        });
    }

    /**
     * Applies a bundle to the session credentials.
     */
    private void setupCredentials(DiscoveryBundle b){

        Credentials cred = new Credentials();
        Credentials.SessionCredentials sc = cred.getSessionCredentials(context);
        if (b.isSuccess) {
            sc.setApplicationToken(b.xApplicationToken);
            sc.setRefreshToken(b.xRefreshToken);
            if (b.cookie != null) {
                sc.setCookie(b.cookie);
            }

            // For 412 the two-step data is taken from the body and the error code is cleared;
            // saveSessionCredentials and the capability saves are not called in this branch.
            if (b.httpStatusCode == 412) {
                sc.setTwoStepsAuthentication(true);
                TwoStep token = new Gson().fromJson(b.jsonResponse, TwoStep.class);
                sc.setMechanism2stepAuth(token.mechanism2stepAuth);
                sc.setUssdPattern(token.ussdPattern);
                sc.setUssdToken(token.token);
                sc.setAdditionalErrorCode(-1);
            }else{
                // Full success: leftover two-step fields are cleared before saving, and the same
                // body feeds the softphone credentials, the server capabilities and the update
                // status.
                sc.setTwoStepsAuthentication(false);
                sc.setMechanism2stepAuth(null);
                sc.setUssdToken(null);
                sc.setUssdPattern(null);
                cred.saveSessionCredentials(context, sc);
                cred.saveSoftphoneCredentials(context, b.jsonResponse);

                ApplicationCapabilities apiCapabilities = new ApplicationCapabilities(context);
                apiCapabilities.saveServerCapabilities(b.jsonResponse);
                AppUpdateService.setUpdateAppFriendlyStatus(b.jsonResponse);

                sc.setAdditionalErrorCode(-1);
            }
        }else if (b.httpStatusCode == 401 || b.httpStatusCode == 403 || b.httpStatusCode == 409){
            // Rejections 401, 403 and 409 clear the credentials; other failures, such as 0 or 503,
            // leave them as they are.
            cred.resetCredentials(context);
        }
    }
}
