// Stand-in for Firebase Analytics, whose service can't be had here: each event becomes one log line
// under the tag FirebaseAnalytics. getInstance leaves the Context alone, since the app hands it a
// MainActivity made with its constructor.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name ${params ?: ""}")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
