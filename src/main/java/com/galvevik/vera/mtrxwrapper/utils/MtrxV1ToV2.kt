/*
 * Clears data left by an earlier SDK generation from app-private storage. removeSdkV1FirstTrial
 * treats an existing MXFileStore folder as proof of old data, then wipes the whole files directory
 * and one shared-preferences XML file. removeSdkV1 deletes only a fixed list of store folders plus
 * one named after the hashed user id. Both log any thrown error and return false for it.
 */
package com.galvevik.vera.mtrxwrapper.utils

import android.content.Context
import org.gallarel.android.sdk.internal.util.md5
import java.io.File

object MtrxV1ToV2 {

    fun removeSdkV1FirstTrial(context: Context, matrixUserId: String): Boolean {
        Logger.enter()
        try {
            val filesDir = context.filesDir
            // Only this folder's presence is checked, and its absence returns true without
            // deleting anything.
            val mxFileStoreDir = File(filesDir, "MXFileStore")
            if (!mxFileStoreDir.exists()) {
                Logger.d("No SDK V1 already installed. Do nothing.")
                return true
            }

            Logger.i("SDK V1 previously installed. Remove it")

            // Removes everything under filesDir, filesDir itself included, not just the
            // MXFileStore folder.
            deleteRecursive(filesDir)

            val sharedPrefsDir = File(File(context.dataDir, "shared_prefs"), "mtrx-storage.xml")
            if (sharedPrefsDir.exists()) {
                Logger.d("Delete mtrx-storage.xml")
                deleteRecursive(sharedPrefsDir)
            }

            return true
        } catch (failure: Throwable) {
            Logger.w("Migration: Error importing crypto DB " + failure.message + " ")
            return false
        }
    }

    /**
     * Works depth-first, removing children before their parent, because File.delete fails on a
     * non-empty directory.
     */
    private fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            for (child in fileOrDirectory.listFiles()) {
                deleteRecursive(child)
            }
        }

        fileOrDirectory.delete()
    }

    fun removeSdkV1(context: Context, userId: String): Boolean {
        try {
            val matrixUserIdHashed = userId.md5()
            Logger.enter(" Remove Legacy needed ?  " + matrixUserIdHashed)
            val commonFiles = listOf(
                File(context.filesDir, "MXFileStore"),
                File(context.filesDir, "MXFileCryptoStore"),
                File(context.filesDir, "MXLatestMessagesStore"),
                File(context.filesDir, "MXMediaStore"),
                File(context.filesDir, "MXMediaStore2"),
                File(context.filesDir, "MXMediaStore3"),
                File(context.filesDir, "ext_share"),
                File(context.filesDir, matrixUserIdHashed)
            )
            // Each deletion has its own try, so a failure on one entry is logged and the loop
            // carries on, and the method still returns true.
            commonFiles.forEach { file ->
                try {
                    Logger.d("Delete legacy file  ${file.absolutePath} ")
                    file.deleteRecursively()
                } catch (failure: Throwable) {
                    Logger.e("Migration: unable to delete " + file)
                }
            }
            return true
        } catch (failure: Throwable) {
            Logger.w("Migration: Error importing crypto DB " + failure.message + " ")
            return false
        }
    }
}
