/*
 * Receives content that another app shares through ACTION_SEND and passes it on to the chat
 * screen. onCreate first requires a current user with isMatrixSupported set and a ready
 * MtrxControl. It then reads the intent: plain text goes straight into sharingBundle, and any
 * other type goes through proceedWithImage, which copies the attached stream to a local image and
 * stores that copy's URI. Only after the bundle is filled does enableSharingButton show the OK
 * button, whose click hands the bundle to NavigateTo.mtrxMainActivity and ends the task. onPause
 * and onResume together close the screen when the user comes back to it after leaving.
 */
package com.galvevik.vera.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.galvevik.vera.BuildConfig;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.mtrxwrapper.MtrxControl;
import com.galvevik.vera.ui.activities.BaseActivity;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SharingReceiverActivity extends BaseActivity {

    /**
     * Keys for the payload handed to the next screen; BUNDLE_KEY_MESSAGE is filled for plain text
     * and BUNDLE_KEY_URL for every other type, never both.
     */
    public static final String BUNDLE_KEY_SHARING = "sharing";
    public static final String BUNDLE_KEY_MIMETYPE = "mimeType";
    public static final String BUNDLE_KEY_URL = "url";
    public static final String BUNDLE_KEY_MESSAGE = "message";

    /**
     * True from onCreate until the first onPause; onResume treats a false value as a return from
     * the background.
     */
    private boolean isDisplayed = false;
    private boolean checkStoragePermission = false;
    /**
     * Built during onCreate and read only when the OK button is clicked.
     */
    private final Bundle sharingBundle = new Bundle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset so that a recreated activity starts with no payload left over from before.
        sharingBundle.clear();
        checkStoragePermission = false;

        setContentView(R.layout.activity_sharing_receiver);
        isDisplayed = true;
        // OK stays hidden until a payload has been prepared; the cancel button is usable on every
        // path.
        findViewById(R.id.sharing_receiver_ok_button).setVisibility(View.GONE);
        findViewById(R.id.sharing_receiver_cancel_button).setOnClickListener(view -> {
            NavigateTo.mainActivity(this);
            finishAndRemoveTask();
        });
        final UserProfile user = UserProfile.getCurrent();
        // A missing user, or one without isMatrixSupported, gets a message and no OK button, and
        // the method returns before the intent is read.
        if (null == user || !user.isMatrixSupported) {
            ((TextView) findViewById(R.id.sharing_receiver_subtitle)).setText(R.string.sharing_receiver_not_authorized);
            findViewById(R.id.sharing_receiver_ok_button).setVisibility(View.GONE);
            return;
        } else if (!MtrxControl.isReady()) {
            ((TextView) findViewById(R.id.sharing_receiver_subtitle)).setText("Group chat system is not initialized.");
            return;
        }
        final Intent intent = getIntent();
        if (null == intent) {
            showError();
            return;
        }
        final String action = intent.getAction();
        final String type = intent.getType();
        // Only ACTION_SEND with a declared MIME type is accepted; any other action, or a null
        // type, ends in showError.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            sharingBundle.putBoolean(BUNDLE_KEY_SHARING, true);
            sharingBundle.putString(BUNDLE_KEY_MIMETYPE, type);
            // Exact match only: "text/plain" takes EXTRA_TEXT, and every other type, other text
            // types included, is read from EXTRA_STREAM.
            if ("text/plain".equals(type)) {
                // If EXTRA_TEXT is absent, null is stored and the button is still enabled.
                sharingBundle.putString(BUNDLE_KEY_MESSAGE, intent.getStringExtra(Intent.EXTRA_TEXT));
                enableSharingButton();
            } else {
                proceedWithImage(intent);
            }
        } else {
            showError();
        }
    }

    private void proceedWithImage(Intent intent) {
        // Null when no stream was attached; getImageUrlWithAuthority then returns null and the
        // error path below is taken.
        final Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        final String fixedImageUri = getImageUrlWithAuthority(this, imageUri);
        final Uri path = fixedImageUri == null ? null : Uri.parse(fixedImageUri);
        if (path == null) {
            Logger.w("Unexpected error sharing. URI is null!");
            showError();
        } else {
            sharingBundle.putString(BUNDLE_KEY_URL, path.toString());
            enableSharingButton();
        }
    }

    private void showError() {
        ((TextView) findViewById(R.id.sharing_receiver_subtitle)).setText(R.string.sharing_receiver_error);
        findViewById(R.id.sharing_receiver_ok_button).setVisibility(View.GONE);
    }

    private void enableSharingButton() {
        // The listener is attached before the button becomes visible, so the button never appears
        // without an action.
        findViewById(R.id.sharing_receiver_ok_button).setOnClickListener(view -> {
            Logger.d("Share to MtrxMainActivity " + sharingBundle.getString(BUNDLE_KEY_MIMETYPE) + " " + sharingBundle.getString(BUNDLE_KEY_URL));
            NavigateTo.mtrxMainActivity(this, sharingBundle);
            finishAndRemoveTask();
        });
        findViewById(R.id.sharing_receiver_ok_button).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks that the screen has left the foreground; onResume reads this flag.
        isDisplayed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isDisplayed) {
            /* finish unless a storage permission check is pending */
            if (!checkStoragePermission) {
                NavigateTo.mainActivity(this);
                finishAndRemoveTask();
            }
        }
    }

    // Copies the shared content into a local image and returns the URI of that copy
    private String getImageUrlWithAuthority(Context context, Uri uri) {
        // Only a non-null URI with an authority is processed; any other URI returns null straight
        // away.
        if (uri != null && uri.getAuthority() != null) {
            InputStream is = null;
            try {
                is = context.getContentResolver().openInputStream(uri);
                // decodeStream gives null for bytes that are not an image; on API Q and above that
                // null makes the write throw, while older versions copy the raw bytes again from
                // the original URI.
                Bitmap bmp = BitmapFactory.decodeStream(is);
                uri = writeToTempImageAndGetPathUri(context, bmp, uri);
                return (uri == null ? null : uri.toString());
            } catch (Exception ignored) {
                Logger.d(ignored.getMessage());
            } finally {
                // The input stream is closed whether or not the copy succeeded.
                if (is != null) try {
                    is.close();
                } catch (IOException e) {
                    Logger.d(e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * API Q and above re-encodes the bitmap into a new MediaStore image; older versions copy the
     * original bytes into app-specific storage.
     */
    private Uri writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage, Uri originalUri) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String relativeLocation = Environment.DIRECTORY_PICTURES;
            final ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "image_" + System.currentTimeMillis());
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);
            // IS_PENDING 1 keeps the new entry hidden from other apps while bytes are written; it
            // is cleared once the JPEG is complete.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

            final ContentResolver resolver = inContext.getContentResolver();
            OutputStream stream = null;
            Uri uri = null;

            try {
                final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                uri = resolver.insert(contentUri, contentValues);

                if (uri == null) {
                    throw new IOException("Failed to create new MediaStore record.");
                }

                stream = resolver.openOutputStream(uri);

                if (stream == null) {
                    throw new IOException("Failed to get output stream.");
                }

                // JPEG at quality 90; a null bitmap or a failed compress is turned into an
                // IOException so the catch below removes the half-written row.
                if (inImage == null || !inImage.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
                    throw new IOException("Failed to save bitmap.");
                }

                contentValues.clear();
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, contentValues, null, null);

            } catch (IOException e) {
                if (uri != null) {
                    // Don't leave an orphan entry in the MediaStore
                    resolver.delete(uri, null, null);
                }

                // Rethrown so that getImageUrlWithAuthority logs it and returns null.
                throw e;
            } finally {
                // This close runs after the delete in the catch block.
                if (stream != null) {
                    stream.close();
                }
            }

            return uri;
        } else {
            final String lastSegment = originalUri.getLastPathSegment();
            // Example: last segment "dir/photo.jpg" at millis 12345 gives "12345_photo.jpg",
            // because getName keeps only the final part; a null segment gives "12345_null" through
            // string concatenation.
            final String fileName = System.currentTimeMillis() + "_" + (lastSegment == null ? null : new File(lastSegment).getName());
            final File fileDir = inContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            final String filePath = fileDir.getPath() + "/" + fileName;
            final File file = new File(filePath);
            // A file that already has this name is removed before it is written.
            if (file.exists()) {
                file.delete();
            }

            // The file is a byte-for-byte copy of the original stream, so it keeps its original
            // format and is not re-encoded as JPEG.
            final InputStream in = inContext.getContentResolver().openInputStream(originalUri);
            try {
                final OutputStream out = new FileOutputStream(file);
                try {
                    // Transfert bytes from in to out
                    final byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.flush();
                } finally {
                    out.close();
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }

            Uri path = Uri.parse(filePath);
            // This branch already runs only below Q, so on API 22 and above the path becomes a
            // FileProvider content URI under APPLICATION_ID + ".provider"; below API 22 the plain
            // file path is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                path = FileProvider.getUriForFile(inContext, BuildConfig.APPLICATION_ID + ".provider", file);
            }
            return path;
        }
    }
}
