// Stand-in for the crop screen of com.theartofdev.edmodo.cropper (not served); see CropImage. It shows nothing: it
// copies the image it is given (the intent's data) to the app's cache and returns that copy as the crop, with the
// whole image as the crop rectangle. It needs a manifest entry (not exported).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        try {
            File crop = copyToCache(getIntent().getData());
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(crop.getPath(), bounds);
            result.putExtra(CropImage.EXTRA_URI, Uri.fromFile(crop));
            result.putExtra(CropImage.EXTRA_RECT, new Rect(0, 0, Math.max(bounds.outWidth, 0), Math.max(bounds.outHeight, 0)));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private File copyToCache(Uri source) throws IOException {
        if (source == null) {
            throw new IOException("No image to crop");
        }
        String type = getContentResolver().getType(source);
        String extension = type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : null;
        File dir = new File(getCacheDir(), "cropped");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File crop = new File(dir, "cropped_" + System.currentTimeMillis() + "." + (extension != null ? extension : "jpg"));
        try (InputStream in = getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(crop)) {
            if (in == null) {
                throw new IOException("Cannot read " + source);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return crop;
    }
}
