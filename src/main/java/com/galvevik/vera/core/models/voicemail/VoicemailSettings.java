package com.galvevik.vera.core.models.voicemail;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galvevik.vera.App;
import com.galvevik.vera.core.models.UserRestrictions;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.GenericException;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.core.rest.RestDataCallback;
import com.galvevik.vera.utils.FileUtils;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * The user's voicemail settings: whether callers may leave a message, how new messages are
 * notified, and the greetings ("AudioName", "Greeting", "PhoneNumber", "TemporaryGreeting"), one
 * of which is active. Each fetch posts the settings on the EventBus; each change is sent to the
 * server and, once accepted, the settings are fetched and posted again. A failure is posted as an
 * EventFailed.
 */
public class VoicemailSettings {

    private static final String URL_SETTINGS = ConstsRest.V2_BASE_CONFIG + "VoicemailSettings";
    private static final String URL_AUDIOS = URL_SETTINGS + "/audios/";

    /*
     * EventFailed reason codes. UPLOAD_DONE is no failure: it ends the upload's wait.
     */
    private static final int ERROR_UNKNOWN = 1;
    private static final int ERROR_SET_SMS_NOTIFICATION = 2;
    private static final int ERROR_SET_EMAIL_NOTIFICATION = 3;
    private static final int ERROR_SET_NO_MESSAGE = 4;
    private static final int ERROR_ACTIVATE_GREETING = 6;
    private static final int ERROR_GET_SETTINGS = 7;
    private static final int ERROR_DOWNLOAD_AUDIO = 8;
    private static final int ERROR_NOT_READY = 9;
    private static final int ERROR_DOWNLOAD_AUDIO_CORRUPTED = 10;
    private static final int UPLOAD_DONE = 12;
    private static final int ERROR_UPLOAD_AUDIO = 13;

    public boolean isVoiceMailNoMessage = false;
    public boolean isSmsNotification = false;
    /**
     * One of the values of UserRestrictions.getVoicoicemailNotificationEmailAllowed.
     */
    public String emailNotification = null;
    public Audios audios = new Audios();

    public static class Audios {
        public Current current = new Current();
        public Audio AudioName = null;
        public Audio Greeting = null;
        public Audio TemporaryGreeting = null;
    }

    /**
     * The active greeting.
     */
    public static class Current {
        public String name = "PhoneNumber";
        /**
         * When the temporary greeting stops, in milliseconds since the epoch as text; null for
         * the others.
         */
        public String endTimeInMillis = null;
    }

    /**
     * A recorded greeting; files is null while nothing has been recorded for it.
     */
    public static class Audio {
        public String[] files = null;
    }

    public static class EventFailed {
        public final int reasonCode;

        EventFailed(int reasonCode) {
            this.reasonCode = reasonCode;
        }
    }

    /**
     * Posts the settings, once the user restrictions they are shown with are known.
     *
     * @param force unused: the settings are always read from the server.
     */
    public static void fetch(boolean force) {
        final Context context = App.getAppContext();
        UserRestrictions.fetch(context, false, () -> getData(context));
    }

    private static void getData(Context context) {
        RestClient.getInstance().executeGet(context, URL_SETTINGS, null, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                VoicemailSettings settings = null;
                try {
                    settings = new Gson().fromJson(reader, VoicemailSettings.class);
                } catch (Exception e) {
                    Logger.w("Cannot read the voicemail settings: " + e.getMessage());
                }
                if (settings == null || settings.audios == null || settings.audios.current == null) {
                    postFailure(ERROR_UNKNOWN);
                    return;
                }
                EventBus.getDefault().post(settings);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot fetch the voicemail settings: " + e.getMessage());
                // 404: the user's mailbox is not set up yet.
                boolean noMailbox = e instanceof GenericException && ((GenericException) e).getReasonCode() == 404;
                postFailure(noMailbox ? ERROR_NOT_READY : ERROR_GET_SETTINGS);
            }
        });
    }

    /**
     * @param noMessage true when callers reach the greeting but cannot leave a message.
     */
    public static void setVoiceMailNoMessage(boolean noMessage) {
        JsonObject body = new JsonObject();
        body.addProperty("isVoiceMailNoMessage", noMessage);
        update(body, ERROR_SET_NO_MESSAGE);
    }

    public static void setSMSNotification(boolean smsNotification) {
        JsonObject body = new JsonObject();
        body.addProperty("isSmsNotification", smsNotification);
        update(body, ERROR_SET_SMS_NOTIFICATION);
    }

    public static void setEmailNotification(String emailNotification) {
        JsonObject body = new JsonObject();
        body.addProperty("emailNotification", emailNotification);
        update(body, ERROR_SET_EMAIL_NOTIFICATION);
    }

    /**
     * Makes a greeting the active one.
     *
     * @param untilMillis for the temporary greeting, when it stops (milliseconds since the epoch as
     *                    text); null for the others.
     */
    public static void activateGreeting(String type, String untilMillis) {
        JsonObject current = new JsonObject();
        current.addProperty("name", type);
        current.addProperty("endTimeInMillis", untilMillis);
        JsonObject audios = new JsonObject();
        audios.add("current", current);
        JsonObject body = new JsonObject();
        body.add("audios", audios);
        update(body, ERROR_ACTIVATE_GREETING);
    }

    private static void update(JsonObject body, final int failureCode) {
        final Context context = App.getAppContext();
        RestClient.getInstance().executePut(context, URL_SETTINGS, null, body.toString(), new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                getData(context);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Voicemail settings not updated: " + e.getMessage());
                postFailure(failureCode);
            }
        });
    }

    /**
     * Sends a recorded greeting (an MPEG-4 audio file) of the type; it does not activate it. The
     * end of the upload is posted as EventFailed UPLOAD_DONE, or ERROR_UPLOAD_AUDIO when it failed,
     * and the settings are posted again.
     *
     * @param untilMillis for the temporary greeting, when it stops; null for the others.
     */
    public static void uploaAudio(String type, String filePath, String untilMillis) {
        final Context context = App.getAppContext();
        File file = filePath == null ? null : new File(filePath);
        if (type == null || file == null || !file.isFile() || file.length() == 0) {
            Logger.w("No recording to upload: " + filePath);
            postFailure(ERROR_UPLOAD_AUDIO);
            return;
        }
        String path = URL_AUDIOS + type + (untilMillis != null ? "?endTimeInMillis=" + untilMillis : "");
        RestClient.getInstance().uploadAudioFile(context, path, "file", filePath, file.getName(), new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                postFailure(UPLOAD_DONE);
                getData(context);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Greeting not uploaded: " + e.getMessage());
                postFailure(ERROR_UPLOAD_AUDIO);
            }
        });
    }

    /**
     * Downloads the recorded greeting of the type into the app's files. The callback runs on the
     * main thread, with null when there is no such greeting or it could not be read.
     */
    public static void downloadGreetingAudio(final String type, final FileUtils.FileDownloadedCallBack callBack) {
        final Context context = App.getAppContext();
        final Handler main = new Handler(Looper.getMainLooper());
        Map<String, String> query = new HashMap<>();
        query.put("dl", "true");
        RestClient.getInstance().executeGetData(context, URL_AUDIOS + type, query, "audio/mp4", new RestDataCallback(true) {
            @Override
            public void onSuccess(byte[] data) {
                if (data == null || data.length == 0) {
                    postFailure(ERROR_DOWNLOAD_AUDIO_CORRUPTED);
                    main.post(() -> callBack.onFileDownloaded(null));
                    return;
                }
                FileUtils.createFile(context, "greeting_" + type + ".mp4", data, file -> main.post(() -> callBack.onFileDownloaded(file)));
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Greeting not downloaded: " + e.getMessage());
                postFailure(ERROR_DOWNLOAD_AUDIO);
                main.post(() -> callBack.onFileDownloaded(null));
            }
        });
    }

    private static void postFailure(int reasonCode) {
        EventBus.getDefault().post(new EventFailed(reasonCode));
    }
}
