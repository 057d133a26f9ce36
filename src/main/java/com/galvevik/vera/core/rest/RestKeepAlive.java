/*
 * Tracks whether the REST server is reachable and, while it is not, polls it until it answers.
 * start() sets the shared pending flag and schedules a GET probe on a single-thread scheduler.
 * Each probe's OkHttp callback either chains a new probe, stops on logout or a lost context, or,
 * on a 2xx answer, clears the state and triggers a data resynchronization. isServerOnline and
 * checkServerOnLineAndDisplay read the same static pending flag, so callers see the server as
 * offline from a successful start until stopKeepAlive resets it.
 */
package com.galvevik.vera.core.rest;

import android.content.Context;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.device.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RestKeepAlive {

    /**
     * Single-thread scheduler that runs the probes; stopKeepAlive sets it to null, and the probe
     * callbacks treat a null or shut-down scheduler as the signal to stop rescheduling.
     */
    private static ScheduledExecutorService scheduler = null;
    /**
     * True from startKeepalive until stopKeepAlive; while it is set the server is reported offline
     * and further starts are ignored.
     */
    private static boolean pending = false;


    /**
     * Always returns true. Without a data network nothing is started, since a probe could not tell
     * a down server from a missing connection; otherwise probing of the normalized directory
     * endpoint starts unless a keepalive is already pending.
     */
    public static synchronized boolean start() {

        if (!ConnectivityReceiver.isDataNetworkConnected()){
            return true;
        }

        if (!pending) {
            startKeepalive(RestClient.getInstance().normalizeURL(App.getAppContext(), ConstsRest.V2_BASE + "directory"));
            return true;
        }else {
            Logger.i("Start RestKeepAlive already running");
        }
        return true;
    }

    /**
     * Starts probing only when the response shows the server-side service as off, and returns
     * whether it did; for example a 502 returns true and a 404 returns false.
     */
    public static boolean start(int responseCode, String jsonResponse, Context ctx, boolean isLongPolling){
        if (isIPTCOff(responseCode, jsonResponse)) {
            return start();
        }
        return false;
    }

    public static void onIPTCResync(){
        start();
    }

    /**
     * Online means a data network is up and no keepalive is pending.
     */
    public static boolean isServerOnline(){
        return ConnectivityReceiver.isDataNetworkConnected() && !pending;
    }

    /**
     * Shows the timeout popup and returns false when there is no network or a keepalive is
     * pending; returns true otherwise.
     */
    public static boolean checkServerOnLineAndDisplay(){

        if (!ConnectivityReceiver.isDataNetworkConnected()){
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_timeout, "", ErrorManager.ErrorLevel.INFO,true);
            return false;
        }

        if (pending) {
            Logger.d("RestKeepAlive running");
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_timeout, "", ErrorManager.ErrorLevel.INFO,true);
        }
        return !pending;
    }

    /**
     * Example: a 500 whose body contains ROUTER_ERR_500 counts as off; a 500 with any other body,
     * or with a null body, does not.
     */
    public static boolean isIPTCOff(int responseCode, String jsonResponse){
        return  responseCode == 502  ||
                responseCode == 503 ||
               (responseCode == 500 && jsonResponse != null && jsonResponse.contains("ROUTER_ERR_500"));
    }

    private static void startKeepalive(String url) {

        if (pending){
            Logger.d("KeepAlive already started isScheduler active ? " + (scheduler != null && !scheduler.isShutdown()));
            return;
        }

        // Set before scheduling so that any later start returns early instead of creating a second
        // probe chain.
        pending = true;
        // A scheduler shut down by an earlier stop accepts no new tasks, so a fresh one is
        // created.
        if (scheduler == null || scheduler.isShutdown()){
            scheduler = Executors.newScheduledThreadPool(1);
        }

        Runnable r = createKeepAlive(true,null, url);
        if (r == null){
            Logger.w("Unexpected Error. Cannot create keepalive. stop.");
            // Resets pending so that a later start can try again.
            stopKeepAlive(false);
            return;
        }

        Logger.i("Start keepAlive");
        // The first probe waits 3 seconds; it is built with firstTime true, so its own reschedule
        // delay is also 3 seconds.
        scheduler.schedule(r, 3, TimeUnit.SECONDS);
    }

    /**
     * force interrupts running tasks via shutdownNow; otherwise shutdown lets them finish. Either
     * way both fields are reset, which marks the server online and makes later callbacks stop
     * rescheduling.
     */
    private static void stopKeepAlive(boolean force){
        if (scheduler != null && !scheduler.isShutdown()) {
            if (force) {
                scheduler.shutdownNow();
            } else {
                scheduler.shutdown();
            }
        }
        scheduler = null;
        pending = false;
        Logger.i("stop keep alive. / reset.");
    }

    /**
     * Runs the authentication resynchronization once the server answers again; any exception is
     * only logged, so it does not escape the executor thread.
     */
    private static Runnable createRestart(){
        return new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.i("Start Resynchronization/whiteLogin after keepAlive.");
                    App ctx = (App)App.getAppContext();
                    ctx.getAuthentication().synchronizeData();
                } catch (Exception e) {
                    Logger.w("WhiteLogin Unexpected error. "+ e.getStackTrace());
                }
            }
        };
    }

    private static Runnable createKeepAlive(final boolean firstTime, final okhttp3.Request request, final String url) {

        // Wait before the probe chained from this one: 3 seconds after the first probe and 15
        // after every later one, because follow-ups are created with firstTime false. The same
        // value sets the wait before the resync on success.
        final int delay = firstTime ? 3 : 15;

        // Returning null makes every caller stop the keepalive.
        if (App.getAppContext() == null) {
            Logger.w("App Context null. Low memory? stop.");
            return null;
        }

        final OkHttpClient mOkHttpClient = RestClient.getInstance().getOkClient();

        Request.Builder requestBuilder = null;
        okhttp3.Request finalRequest = request;
        // Only the first probe builds the request with the client's headers; follow-ups reuse
        // call.request() from the previous call, so the headers are built once per chain.
        if (finalRequest == null) {
            requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder = RestClient.getInstance().addHeaders(requestBuilder, false);
            finalRequest = requestBuilder.build();
        }
        final okhttp3.Request finalRequest1 = finalRequest;

        return new Runnable() {
            @Override
            public void run() {

                Context ctx = App.getAppContext();
                if (ctx == null){
                    Logger.w("Cannot run properly keepAlive. No context. stop");
                    RestKeepAlive.stopKeepAlive(false);
                    return;
                }

                // Login state is checked on every run, so polling ends once the user has logged
                // out.
                Credentials credential = new Credentials();
                if (!credential.getSessionCredentials(ctx).isLogged()){
                    Logger.d("Stop Keepalive. not logged anymore.");
                    RestKeepAlive.stopKeepAlive(false);
                    return;
                }

                Logger.i("send a keepAlive Request  GET "+ url);

                // enqueue returns at once and the callbacks run on OkHttp's threads, not the
                // scheduler's, which is why they check the static scheduler again before using it.
                mOkHttpClient.newCall(finalRequest1).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException exception) {
                        if (scheduler == null || scheduler.isShutdown()){
                            Logger.d("scheduler has been shutdown. Do not try to re-schedule");
                            stopKeepAlive(false);
                            return;
                        }

                        Logger.d("KeepAlive Failure will send a new request in 15 seconds. Timeout");

                        // Transport failures such as timeouts retry with the same request after
                        // delay, for as long as the chain has not been stopped.
                        okhttp3.Request newRequest = call.request();
                        Runnable r = createKeepAlive(false, newRequest, url);
                        scheduler.schedule(r , delay, TimeUnit.SECONDS);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // The body is read fully and closed so that OkHttp can release the
                        // connection; its content is not used.
                        ResponseBody b = response.body();
                        if (b != null){
                            b.string();
                            b.close();
                        }

                        if (response.isSuccessful()) {
                            Logger.i("KeepAlive Detected server alive again. stop keepalive then sync after 15 secs.");
                            // Stopping first marks the server online before the resync runs. The
                            // resync uses its own one-off executor because the keepalive scheduler
                            // has just been shut down; calling shutdown right after scheduling
                            // still lets the delayed task run under the executor's default policy,
                            // and then its thread ends.
                            stopKeepAlive(false);
                            ScheduledExecutorService restartScheduler = Executors.newScheduledThreadPool(1);
                            restartScheduler.schedule( createRestart(), delay, TimeUnit.SECONDS);
                            restartScheduler.shutdown();
                            return;
                        }

                        if (scheduler == null || scheduler.isShutdown()){
                            Logger.d("scheduler has been shutdown. Do not try to re-schedule");
                            stopKeepAlive(false);
                            return;
                        }

                        // An auth rejection means the session is gone, so credentials are reset
                        // and published instead of probing again.
                        if (response.code() == 401 || response.code() == 403){
                            Logger.w("WARNING : User logged off. Receive " + response.code() + " on keepalive request. ");
                            credential.resetCredentials(App.getAppContext());
                            credential.publishState();
                            stopKeepAlive(false);
                            return;
                        }

                        // Any other status, such as 502 or 503, keeps the probing going.
                        Logger.i("KeepAlive will send a new request in 15 seconds Error code : " + response.code());

                        okhttp3.Request newRequest = call.request();
                        Runnable r = createKeepAlive(false, newRequest, url);
                        if (r == null){
                            Logger.w("Error creating runnable. stop keepalive.");
                            stopKeepAlive(false);
                            return;
                        }
                        scheduler.schedule( r, delay, TimeUnit.SECONDS);
                    }
                });
            }
        };
    }
}
