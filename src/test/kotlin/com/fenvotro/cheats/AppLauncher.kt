package com.fenvotro.cheats

import android.widget.ListView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android does and prints what its main screen shows. Not a test: run it with
 * `mvn test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @After
    fun tearDown() = resetFirebase()

    @Test
    fun start() {
        val main = startMain()
        println("== ${main.title} ==")
        main.findViewById<ListView>(R.id.list_options).rows().forEach { println(it) }
    }
}
