/*
 * Forwards debug, info, warning and error messages to android.util.Log, but drops every one while
 * disableLogcat is true, which it is by default.
 */
package xyz.galvilor.sdk.internal

import android.util.Log

object ZLogger {

    /**
     * Each call reads this flag afresh, so setting it to false turns logging on from the next
     * call.
     */
    var disableLogcat: Boolean = true

    fun d(tag: String, msg: String) {
        if (disableLogcat) {
            return
        }
        Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        if (disableLogcat) {
            return
        }
        Log.i(tag, msg)
    }

    fun e(tag: String, msg: String, e: Exception? = null) {
        if (disableLogcat) {
            return
        }
        Log.e(tag, msg, e)
    }

    fun w(tag: String, msg: String) {
        if (disableLogcat) {
            return
        }
        Log.w(tag, msg)
    }
}
