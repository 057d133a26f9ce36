package com.galvevik.vera.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files the app downloads (voicemails): in its private storage, or in its folder of the shared
 * external storage.
 */
public class FileUtils {

    /**
     * Told when a download has been written; the file is null when it could not be.
     */
    public interface FileDownloadedCallBack {
        void onFileDownloaded(File file);
    }

    /**
     * @return the folder of the private files of the app.
     */
    public static String getLocalFilePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Writes the data in the private storage, under the name.
     */
    public static void createFile(Context context, String name, byte[] data, FileDownloadedCallBack callBack) {
        write(new File(getLocalFilePath(context), name), data, callBack);
    }

    /**
     * Writes the data in the folder of the app's downloads on the external storage.
     */
    public static void createExternalStorageFile(Context context, String folder, String name, byte[] data, FileDownloadedCallBack callBack) {
        File downloads = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
        if (downloads == null) {
            Logger.w("No external storage. File not written " + name);
            callBack.onFileDownloaded(null);
            return;
        }
        File dir = new File(downloads, folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.w("Cannot create the folder " + dir);
            callBack.onFileDownloaded(null);
            return;
        }
        write(new File(dir, name), data, callBack);
    }

    /**
     * Deletes a file of the private storage, if it is there.
     */
    public static void deleteFileInternal(Context context, String name) {
        if (name == null) {
            return;
        }
        File file = new File(getLocalFilePath(context), name);
        if (file.exists() && !file.delete()) {
            Logger.w("Cannot delete " + file);
        }
    }

    /**
     * @return the size of the content, or -1 when unknown.
     */
    public static long getFileSizeFromUri(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            Logger.w("Cannot read the size of " + uri + " " + e.getMessage());
        }
        return -1;
    }

    private static void write(File file, byte[] data, FileDownloadedCallBack callBack) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Logger.e("Cannot write " + file, e);
            callBack.onFileDownloaded(null);
            return;
        }
        callBack.onFileDownloaded(file);
    }
}
