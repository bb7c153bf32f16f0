/*
 * The start: does the host's part for MainActivity under Robolectric. It is not a test and asserts
 * nothing; the default test run leaves it out, and `mvn -q test -Dtest=Launch` runs it.
 */
package ir.daldalio.main

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

internal fun findWebView(view: View): WebView? =
    view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::findWebView)

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Loaded URL: " + shadowOf(findWebView(activity.window.decorView)).lastLoadedUrl)
    }
}
