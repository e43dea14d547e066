// Stand-in for Firebase Cloud Messaging, which needs Google Play services and an initialised FirebaseApp:
// the token is a random one made once per install and kept in the app's own SharedPreferences.
package com.google.firebase.messaging

import android.app.Application
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() {
            val app = currentApplication()
                ?: return Tasks.forException(IllegalStateException("No application is running"))
            return Tasks.forResult(storedToken(app))
        }

    @Synchronized
    private fun storedToken(app: Application): String {
        val prefs = app.getSharedPreferences(PREFS, Application.MODE_PRIVATE)
        prefs.getString(KEY_TOKEN, null)?.let { return it }
        val token = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(KEY_TOKEN, token).apply()
        return token
    }

    companion object {
        private const val PREFS = "fcm_stand_in"
        private const val KEY_TOKEN = "token"
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance

        // getInstance() takes no Context: the process's Application comes from the framework's
        // ActivityThread, which is hidden API, hence reflection.
        private fun currentApplication(): Application? = try {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as? Application
        } catch (_: ReflectiveOperationException) {
            null
        }
    }
}
