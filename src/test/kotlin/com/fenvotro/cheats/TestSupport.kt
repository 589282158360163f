package com.fenvotro.cheats

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Starts the app as its launcher does. */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Opens the screen that this one started last, as Android would. */
inline fun <reified T : Activity> Activity.follow(): T {
    val intent = shadowOf(this).nextStartedActivity
    assertEquals(T::class.java.name, intent.component?.className)
    return Robolectric.buildActivity(T::class.java, intent).setup().get()
}

fun ListView.click(position: Int) = shadowOf(this).performItemClick(position)

fun ListView.rows() = (0 until adapter.count).map { adapter.getItem(it).toString() }

fun <T : View> View.first(type: Class<T>): T? {
    if (type.isInstance(this)) return type.cast(this)
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).first(type)?.let { return it }
    return null
}

fun analytics(): List<String> = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

/** FirebaseApp and the remote config's server outlive a test: clear them after each. */
fun resetFirebase() {
    FirebaseApp.clearInstancesForTest()
    FirebaseRemoteConfig.serverValues.clear()
}
