// Stand-in for com.theartofdev.edmodo.cropper.CropImage (an image cropper library that no served repository holds).
// Written from its one caller (ui/activities/MtrxRoomMessagesActivity), with only the members it calls: pick an
// image with a chooser, then "crop" it in CropImageActivity, which hands back the whole image as the crop.
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;

import java.io.InputStream;

public final class CropImage {

    /** Request code of the image chooser started by startPickImageActivity. */
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;

    /** Request code the caller uses to ask for the storage permission. */
    public static final int PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 201;

    /** Request code of CropImageActivity. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    /** Result code of CropImageActivity when the image could not be read. */
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_URI = "CROP_IMAGE_EXTRA_URI";
    static final String EXTRA_RECT = "CROP_IMAGE_EXTRA_RECT";
    static final String EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    private CropImage() {
    }

    /**
     * Opens a chooser of the apps that give an image (ACTION_GET_CONTENT). With includeDocuments the
     * document pickers (ACTION_OPEN_DOCUMENT) are offered as well. The result comes to the activity's
     * onActivityResult with PICK_IMAGE_CHOOSER_REQUEST_CODE.
     */
    public static void startPickImageActivity(Activity activity, boolean includeDocuments) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("image/*");
        Intent chooser = Intent.createChooser(pick, null);
        if (includeDocuments) {
            Intent documents = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            documents.addCategory(Intent.CATEGORY_OPENABLE);
            documents.setType("image/*");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{documents});
        }
        activity.startActivityForResult(chooser, PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    /**
     * The picked image, or null when the chooser gave none.
     */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        return data != null ? data.getData() : null;
    }

    /**
     * True when the image cannot be read as things are and the storage permission is not granted.
     */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null;
        } catch (SecurityException e) {
            return true;
        } catch (Exception e) {
            // Not a permission matter: the crop step reports the failure.
            return false;
        }
    }

    /**
     * The result of CropImageActivity, or null when there is none (for example, it was cancelled).
     */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null || data.getExtras() == null) {
            return null;
        }
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_URI),
                (Rect) data.getParcelableExtra(EXTRA_RECT),
                (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static final class ActivityBuilder {
        private final Uri source;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        /**
         * Starts CropImageActivity on the image. The result comes to the activity's onActivityResult
         * with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
         */
        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.setData(source);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Rect cropRect;
        private final Exception error;

        ActivityResult(Uri uri, Rect cropRect, Exception error) {
            this.uri = uri;
            this.cropRect = cropRect;
            this.error = error;
        }

        /** The cropped image: a file in the app's cache. */
        public Uri getUri() {
            return uri;
        }

        /** The crop, in pixels of the original image. */
        public Rect getCropRect() {
            return cropRect;
        }

        public Exception getError() {
            return error;
        }
    }
}
