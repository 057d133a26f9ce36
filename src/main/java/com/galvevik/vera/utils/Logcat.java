/*
 * Copies a given file into the device's Downloads area under the fixed name LOGCAT_FILENAME and
 * returns a Uri for the copy. On Android Q and later it writes through a MediaStore Downloads
 * record. On older releases it copies the file into the app-specific external Downloads directory.
 * getPid reads a Process's private pid field through reflection and returns -1 when that fails.
 */
package com.galvevik.vera.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

public class Logcat {

    private static final boolean FORCE_DISABLED = false;
    private static Process logcatProcess;

    /**
     * Any failure, including a Process class without a "pid" field, is swallowed and leaves the
     * result at -1.
     */
    private static int getPid(Process process) {
        int pid = -1;
        try {
            Field f = process.getClass().getDeclaredField("pid");
            f.setAccessible(true);

            pid = f.getInt(process);
            f.setAccessible(false);

        } catch (Throwable ignored) {
        }

        return pid;
    }


    private static Uri getContentUri(Context context, File file) {
        Uri uri = Uri.fromFile(file);

        // Work is done only when the file Uri reports an authority; otherwise a message is logged
        // and null is returned.
        if (uri.getAuthority() != null) {
            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    InputStream in = context.getContentResolver().openInputStream(uri);

                    String folder = Environment.DIRECTORY_DOWNLOADS;

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.TITLE, LOGCAT_FILENAME);
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, LOGCAT_FILENAME);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "text/*");
                    values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                    values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                    // IS_PENDING set to 1 keeps the new Downloads entry hidden from other apps
                    // while it is written. It is reset to 0 after the copy completes.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                    ContentResolver resolver = context.getContentResolver();
                    // Deletes existing Downloads entries whose display name matches
                    // LOGCAT_FILENAME before inserting, so each export replaces the last.
                    String selection = MediaStore.Downloads.DISPLAY_NAME + " LIKE ?";
                    String[] selectionArgs = {LOGCAT_FILENAME};
                    resolver.delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI, selection, selectionArgs);

                    uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

                    if (uri != null) {
                        OutputStream out = null;
                        try {
                            // If copying fails, the half-written record is deleted and the
                            // exception is rethrown. The outer catch then logs it and returns
                            // null.
                            out = resolver.openOutputStream(uri);
                            if (out == null) {
                                throw new IOException("Failed to get output stream.");
                            }

                            // Copies in 1 KB chunks. A null input stream leaves the record empty,
                            // but it is still published below.
                            byte[] buffer = new byte[1024];
                            int read;

                            if (in != null) {
                                while ((read = in.read(buffer)) != -1) {
                                    out.write(buffer, 0, read);
                                }
                                out.flush();
                            }
                        } catch (Exception e) {
                            resolver.delete(uri, null, null);
                            throw e;
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                            if (out != null) {
                                out.close();
                            }
                        }

                        values.clear();
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        resolver.update(uri, values, null, null);

                    } else {
                        if (in != null) {
                            in.close();
                        }
                        throw new IOException("Failed to create new MediaStore record.");
                    }

                } else {


                    // Before Q, getExternalFilesDir can return null when storage is unavailable.
                    // The resulting exception is caught below and yields null.
                    String strFile = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + LOGCAT_FILENAME;
                    File file2 = new File(strFile);

                    InputStream in = new FileInputStream(file);
                    OutputStream out = null;
                    try {
                        out = new FileOutputStream(file2);


                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }

                        out.flush();
                    } finally {
                        in.close();
                        if (out != null) {
                            out.close();
                        }
                    }

                    // Parsing a bare path gives a Uri with no scheme, unlike the content Uri
                    // returned on Q and later.
                    return Uri.parse(strFile);


                }

            } catch (Exception ex) {
                // Every failure on either path ends here as a warning and a null result.
                Logger.w("Error : " + ex.getMessage());
                return null;
            }
        } else {
            Logger.i("Unexpected error, Uri is null or not have Authority.");
            return null;
        }
        // On Q and later this is the MediaStore Uri of the inserted record.
        return uri;
    }

    public static Uri getLogcatUri(){
        return null ;
    }

    /**
     * Used as both the MediaStore title and display name, and as the file name on older releases.
     */
    public static final String LOGCAT_FILENAME = "logcat.txt";

    public static void init() {
    }
}
