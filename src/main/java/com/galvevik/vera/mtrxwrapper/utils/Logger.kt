package com.galvevik.vera.mtrxwrapper.utils

import android.util.Log

/**
 * Log lines of the chat wrapper. The tag is "[File.line].method" of the calling code, as in the
 * app's own Logger; a null message is written as "null msg".
 */
object Logger {

    @JvmStatic
    fun d(message: String?) = log(Log.DEBUG, message, null)

    @JvmStatic
    fun i(message: String?) = log(Log.INFO, message, null)

    @JvmStatic
    @JvmOverloads
    fun w(message: String?, t: Throwable? = null) = log(Log.WARN, message, t)

    @JvmStatic
    fun e(message: String?) = log(Log.ERROR, message, null)

    /** Marks the entry into a method, with optional details. */
    @JvmStatic
    @JvmOverloads
    fun enter(message: String? = null) = log(Log.INFO, if (message == null) ">>>" else ">>> : $message", null)

    /** Marks the exit from a method. */
    @JvmStatic
    fun out(message: String?) = log(Log.INFO, "<<< : $message", null)

    private fun log(priority: Int, message: String?, t: Throwable?) {
        val text = message ?: "null msg"
        Log.println(priority, callerTag(), if (t == null) text else text + "\n" + Log.getStackTraceString(t))
    }

    private fun callerTag(): String {
        val caller = Throwable().stackTrace.firstOrNull { it.className != Logger::class.java.name }
            ?: return "Mtrx"
        return "[${caller.fileName}.${caller.lineNumber}].${caller.methodName}"
    }
}
