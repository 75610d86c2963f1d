/*
 * Keeps one build number in private shared preferences; save always writes under KEY_BUILD, while
 * read looks up whatever key it is given.
 */
package prefs

import android.content.Context

/**
 * Remembers the build of the last app-update notice shown.
 */
object BuildPrefs {
    private const val PREFS_NAME = "app_update_prefs"
    private const val KEY_BUILD = "app_update_notif_build"

    /** Returns the build saved under the key, or -1, which no build has, when none is saved. */
    fun read(context: Context, key: String): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, -1)

    fun save(context: Context, buildNumber: Int) {
        // apply updates the in-memory value at once and writes it to disk in the background.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_BUILD, buildNumber).apply()
    }
}
