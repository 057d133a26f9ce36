package com.galvevik.vera.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Contact pictures on the server, and the user's own picture (the avatar): picked from the
 * device, uploaded, or reset.
 */
public class AvatarUtils {

    static final int PICK_AVATAR_REQUEST_CODE = 4270;
    static final int PICK_AVATAR_PERMISSIONS_REQUEST_CODE = 4271;

    /**
     * A picked picture that waits for the storage permission before it is uploaded.
     */
    private static Uri pendingAvatarUri = null;

    /**
     * Posted once the server has the new avatar (or none after a reset).
     */
    public static class AvatarUpdated {
    }

    /**
     * Opens the device's picture chooser; the result comes back to the activity's
     * onActivityResult, which hands it to {@link #onActivityResult}.
     */
    public static void startPickImageActivity(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, PICK_AVATAR_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Logger.w("No picture chooser on the device. " + e.getMessage());
            ErrorManager.showPopup(activity, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
        }
    }

    /**
     * Uploads the picture picked by startPickImageActivity. A file picture needs the storage
     * permission first: it is asked, and the upload goes on in onRequestPermissionsResult.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_AVATAR_REQUEST_CODE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            Logger.d("No picture picked");
            return;
        }
        Uri picture = data.getData();
        if (ContentResolver.SCHEME_FILE.equals(picture.getScheme())
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingAvatarUri = picture;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PICK_AVATAR_PERMISSIONS_REQUEST_CODE);
            return;
        }
        uploadAvatar(activity.getApplicationContext(), picture);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PICK_AVATAR_PERMISSIONS_REQUEST_CODE) {
            return;
        }
        Uri picture = pendingAvatarUri;
        pendingAvatarUri = null;
        if (picture != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            uploadAvatar(activity.getApplicationContext(), picture);
        }
    }

    /**
     * Removes the user's picture on the server.
     */
    public static void resetAvatar(Context context) {
        RestClient.getInstance().executeDelete(context, ConstsRest.BASE_AVATAR, null, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                EventBus.getDefault().post(new AvatarUpdated());
            }
        });
    }

    private static void uploadAvatar(Context context, Uri picture) {
        byte[] data;
        try (InputStream in = context.getContentResolver().openInputStream(picture)) {
            if (in == null) {
                Logger.w("No content at " + picture);
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            data = out.toByteArray();
        } catch (Exception e) {
            Logger.w("Cannot read the picture " + e.getMessage());
            ErrorManager.showPopup(context, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }
        RestClient.getInstance().executePostData(context, ConstsRest.BASE_AVATAR, null, data, RestClient.BITMAP, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                EventBus.getDefault().post(new AvatarUpdated());
            }
        });
    }

    /**
     * Uploads the picture (a device content uri, the photo of a device contact) as the avatar of
     * the contact. The server answers {"urlPhoto": ...}.
     */
    public static void uploadContactAvatar(Context context, Contact contact, Uri photo, RestCallback callback) {
        byte[] data;
        try (InputStream in = context.getContentResolver().openInputStream(photo)) {
            if (in == null) {
                callback.onError(new IOException("No content at " + photo));
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            data = out.toByteArray();
        } catch (Exception e) {
            Logger.w("Cannot read the contact picture " + e.getMessage());
            callback.onError(e);
            return;
        }
        Map<String, String> queries = new HashMap<>();
        queries.put("contactId", contact.contactId);
        RestClient.getInstance().executePostData(context, ConstsRest.BASE_AVATAR, queries, data, RestClient.BITMAP, callback);
    }
}
