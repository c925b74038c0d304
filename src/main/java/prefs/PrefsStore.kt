/*
 * Opens the private preferences file whose name is the package name plus "_preferences".
 */
package prefs

import android.content.Context
import android.content.SharedPreferences

object PrefsStore {
    /** The app's default SharedPreferences. */
    fun of(context: Context): SharedPreferences {
        return context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    }
}
