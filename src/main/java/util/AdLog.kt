/*
 * Writes messages to the Android log at four levels under one tag, which the tests filter on.
 */
package util

import android.util.Log

object AdLog {
    private const val TAG = "AdFree"

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun e(throwable: Throwable) {
        Log.e(TAG, throwable.message, throwable)
    }
}
