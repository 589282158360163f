// Stand-in for Firebase Remote Config, whose server can't be had here. The console is the map
// serverValues, filled only by a run's or a test's own call; a fetch copies it, and activate makes
// the fetched values the active ones. Values fall back to the defaults, then to "" or 0.0.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfigSettings {
    var minimumFetchIntervalInSeconds = 43200L
}

class FirebaseRemoteConfig private constructor(private val app: FirebaseApp) {
    private val defaults = HashMap<String, String>()
    private val fetched = HashMap<String, String>()
    private val active = HashMap<String, String>()

    /** With no server to spare, the fetch interval is not kept: every fetch reads serverValues. */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        defaults.forEach { (key, value) -> this.defaults[key] = value.toString() }
        return Tasks.forResult(null)
    }

    /** Reads a defaults map of <entry><key/><value/></entry> items from an XML resource. */
    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val parser = app.applicationContext.resources.getXml(resourceId)
        var key = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "key" -> key = parser.nextText()
                "value" -> defaults[key] = parser.nextText()
            }
        }
        parser.close()
        return Tasks.forResult(null)
    }

    fun fetchAndActivate(): Task<Boolean> {
        fetched.clear()
        fetched.putAll(serverValues)
        return activate()
    }

    fun activate(): Task<Boolean> {
        val changed = active != fetched
        active.clear()
        active.putAll(fetched)
        return Tasks.forResult(changed)
    }

    fun getString(key: String) = active[key] ?: defaults[key] ?: ""

    fun getDouble(key: String) = getString(key).toDoubleOrNull() ?: 0.0

    companion object {
        /** What the console would serve. */
        @JvmField
        val serverValues = HashMap<String, String>()

        private var instance: FirebaseRemoteConfig? = null

        /** One instance for each FirebaseApp, as the real library keeps. */
        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig {
            val app = FirebaseApp.getInstance()
            return instance?.takeIf { it.app == app } ?: FirebaseRemoteConfig(app).also { instance = it }
        }
    }
}
