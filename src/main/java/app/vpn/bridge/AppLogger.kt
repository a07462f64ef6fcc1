/*
 * Writes the app's log lines to android.util.Log under the given tag. The context is accepted so
 * callers can pass whatever they hold; it may be null.
 */
package app.vpn.bridge

import android.content.Context
import android.util.Log

object AppLogger {
    fun log(context: Context?, level: String, tag: String, message: String, throwable: Throwable?) {
        when (level) {
            "ERROR" -> Log.e(tag, message, throwable)
            "WARN" -> Log.w(tag, message, throwable)
            else -> Log.i(tag, message, throwable)
        }
    }

    fun info(context: Context?, tag: String, message: String) = log(context, "INFO", tag, message, null)

    @JvmStatic
    fun warn(context: Context?, tag: String, message: String) = log(context, "WARN", tag, message, null)

    fun error(context: Context?, tag: String, message: String, throwable: Throwable?) =
        log(context, "ERROR", tag, message, throwable)
}
