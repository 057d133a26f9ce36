/*
 * Tags each message with the caller's file, line and method, taken from the stack trace. The
 * three-argument log sends non-debug messages to the Crashlytics log and everything to Logcat. The
 * four-argument variant writes only to Crashlytics, where it records the throwable and sends
 * pending reports. d, out and out() have empty bodies.
 */
package com.galvevik.vera.utils;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Logger {

    public static void i(String s) {

        log(Log.INFO, getClassAndMethodName(), s);
    }


    public static void d(String s) {
    }

    public static void w(String s) {
        log(Log.WARN, getClassAndMethodName(), s);

    }

    public static void w(String s, Throwable t) {
        log(Log.WARN, getClassAndMethodName(), s, t);

    }


    public static void e(String s) {
        log(Log.ERROR, getClassAndMethodName(), s);
    }

    public static void e(String s, Throwable t) {
        log(Log.ERROR, getClassAndMethodName(), s, t);

    }

    public static void in() {
        log(Log.INFO, getClassAndMethodName(), ">>>");
    }

    public static void in(String params) {
        log(Log.INFO, getClassAndMethodName(), ">>> : " + params);
    }

    /**
     * Null tag or message is replaced with placeholder text, so neither Crashlytics nor
     * Log.println receives null.
     */
    public static void log(final int priority, final String tag, String msg) {

        String safeTag = tag == null ? "null tag" : tag;
        String safeMsg = msg == null ? "null msg" : msg;


        if (isFabricEnabled() && priority != Log.DEBUG) {
            FirebaseCrashlytics.getInstance().log(safeTag + " " + safeMsg);
        }
        Log.println(priority, safeTag, safeMsg);
    }

    /**
     * Nothing goes to Logcat here. A non-null throwable is recorded and the unsent reports are
     * sent straight away.
     */
    public static void log(final int priority, final String tag, String msg, Throwable t) {
        String safeTag = tag == null ? "null tag" : tag;
        String safeMsg = msg == null ? "null msg" : msg;

        if (isFabricEnabled()) {
            if (priority != Log.DEBUG)
                FirebaseCrashlytics.getInstance().log(safeTag + " " + safeMsg);
            if (t != null) {
                FirebaseCrashlytics.getInstance().recordException(t);
                FirebaseCrashlytics.getInstance().sendUnsentReports();
            }
        }

    }

    public static String getClassAndMethodName() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        // frame of the code that called the public Logger method
        StackTraceElement stackTraceElement = stackTraceElements[4];

        String fileName = stackTraceElement.getFileName();
        int line = stackTraceElement.getLineNumber();
        String methodName = stackTraceElement.getMethodName();

        return "[" + fileName + "." + line + "]." + methodName;
    }

    /**
     * Always true, so every non-debug message also goes to Crashlytics.
     */
    public static boolean isFabricEnabled() {
        return true;
    }

    public static void out(String message) {
    }

    public static void out() {
    }


}
