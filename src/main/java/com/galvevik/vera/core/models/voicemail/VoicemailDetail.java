/*
 * Models one voicemail in the history list and manages its audio as a local mp3 named after msgid.
 * play looks for an existing copy in internal or external app storage, downloads it into internal
 * storage when neither exists, and posts a PlayMessage carrying the file and seek position;
 * downloads post DownloadingVoiceMailMessage and DownloadedVoiceMailMessage events around them.
 * markAsRead tells the server the message was read. play and download refuse to run with an empty
 * msgid.
 */
package com.galvevik.vera.core.models.voicemail;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.HistoryItemInterface;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.core.rest.RestDataCallback;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FileUtils;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;

import java.io.File;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class VoicemailDetail implements HistoryItemInterface {

    public String msgid  ;
    public String type ;
    /**
     * Starts empty rather than null; it is the identifier returned to history code and the key of
     * the download URL.
     */
    public String id  = "";
    public String timestamp  ;
    public String priority;
    public String playNumber;
    public String remoteNumber;
    public String remoteLabel;
    public String remoteUrlPhoto;
    public String calledNumber;
    public String calledLabel;
    public String callbackNumber;
    public boolean read;
    public int durationSecond;
    public String restUri;
    public String restUriContact;
    public String restUriCalledContact;
    public String filename;

    /**
     * Passed as seekToMilliseconds into each PlayMessage this object posts.
     */
    public int currentTimeMilliseconds = 0;

    @Override
    public String getIdentifier() {
        return id;
    }

    @Override
    public String getTimeStamp() {
        return timestamp;
    }

    @Override
    public boolean getRead() {
        return read;
    }

    public static class DownloadedVoiceMailMessage {}
    public static class DownloadingVoiceMailMessage {}

    /**
     * Subfolder used only under the external downloads directory; the internal path has none.
     */
    static final String FOLDER = "voicemail";

    /**
     * Inner class, so each event also references its VoicemailDetail; the Context is held weakly,
     * so the event does not keep it alive.
     */
    public class PlayMessage {
        public File file ;
        public String id  ;
        public WeakReference<Context> context;
        public int seekToMilliseconds = 0;
        PlayMessage(Context context, File file, String id, int seekToMilliseconds) {
            this.file = file;
            this.id = id;
            this.context= new WeakReference<>(context);
            this.seekToMilliseconds = seekToMilliseconds;
        }
    }

    public void play(final Context context){

        if (TextUtils.isEmpty(msgid)){
            Logger.w("Voicemail play message msgid is null. This is unexpected id " + id);
            ErrorManager.showPopup(context, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        // getFile with false returns the internal-storage path, so externalFile holds the internal
        // copy and internalFile the external one.
        File externalFile = getFile(context, false);
        File internalFile = getFile(context,true);

        // With no copy at either path, the file is fetched into internal storage and played from
        // the download callback instead of here.
        if (!externalFile.exists() && !internalFile.exists()){
            Logger.d("Play file does not exists -> dowload");
            EventBus.getDefault().post(new DownloadingVoiceMailMessage());
            FirebaseHandler.logAnalytics(context, "voicemail_downloads");

            download(context, false, new FileUtils.FileDownloadedCallBack() {
                @Override
                public void onFileDownloaded(File file) {
                    EventBus.getDefault().post(new DownloadedVoiceMailMessage());
                    // A null file means the download failed, so only the end-of-download event is
                    // posted.
                    if (file!=null){
                        EventBus.getDefault().post(new PlayMessage( context, file, VoicemailDetail.this.id, currentTimeMilliseconds));
                    }
                }
            });
            return;
        }

        // When both copies exist, the one at the internal-storage path is played.
        if (externalFile.exists()) {
            internalFile = externalFile;
        }

        // An unreadable or zero-length copy is deleted and playback stops with a popup; if no
        // other copy exists, the next play downloads it again.
        if (!internalFile.canRead() || internalFile.length() == 0) {
            Logger.w("Play. File already exists. but invalid. Try to delete it. : file can read ? " + internalFile.canRead() + " length " + internalFile.length()+ "file name "+ internalFile.getAbsolutePath());
            ErrorManager.showPopup(context, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            try {
                internalFile.delete();
            } catch (Throwable e) {
                Logger.d(e.getMessage());
            }
            return;
        }

        Logger.d("Play. File already exists. ok. can Read" + internalFile.canRead() + " length " + internalFile.length() + "file name "+ internalFile.getAbsolutePath());
        EventBus.getDefault().post(new PlayMessage( context, internalFile, this.id, currentTimeMilliseconds));
    }

    /**
     * Builds <external downloads>/voicemail/<msgid>.mp3 when externalStorage is true and <local
     * file path>/<msgid>.mp3 otherwise; for msgid "m1" the name is "m1.mp3". msgid must not be
     * null here, as concat is called on it, and a missing external directory leaves the external
     * path starting at "/voicemail/".
     */
    public File getFile( Context context, boolean externalStorage) {
        String msgFileName = msgid.concat(".mp3");
        File externalDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        String externalFilePath = (externalDir == null ? "" : externalDir.toString())+"/"+FOLDER+"/"+msgFileName;
        String internalFilePath = FileUtils.getLocalFilePath(context)+"/"+msgFileName;

        String msgFilePath = externalStorage ? externalFilePath : internalFilePath;
        return new File(msgFilePath);
    }

    /**
     * Same path rule as getFile, but an empty msgid returns false instead of building a path.
     */
    public boolean isFileExists(Context context, boolean externalStorage){

        if (TextUtils.isEmpty(msgid)){
            Logger.w("Voicemail download message msgid is null. This is unexpected id" + id);
            return false;
        }

        String msgFileName = msgid.concat(".mp3");
        File externalDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        String externalFilePath = (externalDir == null ? "" : externalDir.toString())+"/"+FOLDER+"/"+msgFileName;
        String internalFilePath = FileUtils.getLocalFilePath(context)+"/"+msgFileName;

        String msgFilePath = externalStorage ? externalFilePath : internalFilePath;
        File imgFile = new  File(msgFilePath);

        Logger.d(" is file "+msgFilePath + "exists  ? "+ imgFile.exists());
        return imgFile.exists();
    }

    /**
     * The callback receives null for an empty msgid, an empty reply or a request error, and on
     * success is handed to FileUtils with the bytes; when the target file already exists only
     * DownloadedVoiceMailMessage is posted and the callback is not called.
     */
    public void download( final Context context, boolean externalStorage, final FileUtils.FileDownloadedCallBack callback) {

        if (TextUtils.isEmpty(msgid)){
            Logger.w("Voicemail download message msgid is null. This is unexpected id" + id);
            callback.onFileDownloaded(null);
            EventBus.getDefault().post(new DownloadedVoiceMailMessage());
            ErrorManager.showPopup(context, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        final String msgFileName = msgid.concat(".mp3");

        if (!isFileExists(context, externalStorage)) {

            // The server path uses id while the local name uses msgid; for id "7" it ends in
            // "Voicemail/7.mp3", requested with dl=true.
            final String dlUrl = ConstsRest.V2_BASE_HISTORY.concat("Voicemail/").concat(this.id).concat(".mp3");
            Map<String, String> query = new HashMap<>();
            query.put("dl", "true");

            RestClient.getInstance().executeGetData(context, dlUrl, query, "audio/mpeg3", new RestDataCallback(true) {

                @Override
                public void onSuccess(byte[] data) {

                    // An empty body counts as a failure and nothing is written to disk.
                    if (data.length == 0) {
                        Logger.w("Voicemail download message OK but lenght empty. Display an error. " + msgFileName);
                        callback.onFileDownloaded(null);
                        EventBus.getDefault().post(new DownloadedVoiceMailMessage());
                        ErrorManager.showPopup(context, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
                        return;
                    }

                    // externalStorage picks the same location that isFileExists checked above.
                    if (externalStorage) {
                        FileUtils.createExternalStorageFile(context, FOLDER, msgFileName, data, callback);
                    } else {
                        FileUtils.createFile(context, msgFileName, data, callback);
                    }
                }

                @Override
                public void onError(Exception exception) {
                    Logger.e("Error download ", exception);
                    callback.onFileDownloaded(null);
                    EventBus.getDefault().post(new DownloadedVoiceMailMessage());
                }
            });
        } else {
            Logger.d("this file already exists "+msgFileName);
            EventBus.getDefault().post(new DownloadedVoiceMailMessage());
        }
    }

    /**
     * Sends a PUT with query rt=read and body {"read":true} to the message's restUri; the outcome
     * is only logged and the local read field is left unchanged.
     */
    public void markAsRead(Context context) {

        String uri = "/restletrouter/" + this.restUri;
        Map<String, String> queryParam = new HashMap<>();
        queryParam.put("rt", "read");

        JSONObject data = new JSONObject();
        try {
            // If this put fails, the request still goes out with an empty object as body.
            data.put("read", true);
        } catch (JSONException e) {
            Logger.e(e.getMessage());
        }

        RestClient.getInstance().executePut(context, uri, queryParam, data.toString(), new RestCallback() {
            @Override
            public void onSuccess(Reader stream) {
                Logger.d("set voicemail read");
            }
            @Override
            public void onError(Exception e) {
                Logger.d(e.getMessage());
            }
        });


    }

}
