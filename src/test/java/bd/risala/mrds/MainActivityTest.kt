/*
 * Launches MainActivity under Robolectric with a "path" extra and checks three things: the URL its
 * WebView loaded, the snapshot the stubs Portal page publishes into Store, and how the activity's
 * WebViewClient routes links. A hand-built WebResourceRequest acts as a tapped link, so
 * shouldOverrideUrlLoading can be called directly and its true or false result read as leave the
 * WebView or stay inside it.
 */
package bd.risala.mrds

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Portal

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun setUp() { Fixture.setUp() }

    /**
     * A main-frame GET with a gesture and no headers, shaped like a user tapping a link, so the
     * client's answer can depend only on the URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun launchOpensThePortalAtTheWidgetsPathAndThePagePublishes() {
        Portal.user = "teacher-1"
        Portal.widgets.put(Fixture.widget("attendance", metrics = listOf(Fixture.metric("rate", "উপস্থিতি", 92.0, "percent"))))
        val intent = Intent(Fixture.ctx, MainActivity::class.java).putExtra("path", "/attendance")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Idles the main looper so the page load and its publish have run before Store is read.
        Fixture.idle()
        val web = shadowOf(activity).contentView as WebView
        assertEquals(BuildConfig.ORIGIN + "/attendance", shadowOf(web).lastLoadedUrl)
        val snap = Store.load(activity)!!
        assertEquals("teacher-1", snap.userId)
        assertEquals(92.0, snap.widgets.getValue("attendance").metrics[0].value)

        // Links: the portal stays inside, other https links open outside, anything else is blocked.
        val client = shadowOf(web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web, request(BuildConfig.ORIGIN + "/fees")))
        // The second URL begins with ORIGIN's text but names another host, so a plain prefix test
        // would keep it inside. It is expected to leave through an ACTION_VIEW-style start, like
        // any other https link.
        for (outside in listOf("https://maps.example/place", BuildConfig.ORIGIN + ".evil.example/")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(outside)))
            assertEquals(Uri.parse(outside), shadowOf(activity).nextStartedActivity.data)
        }
        // For plain http and javascript: the client returns true, so neither loads, and nothing is
        // started either, as the null check below confirms.
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://plain.example/")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("javascript:alert(1)")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test fun aBadPathFromAWidgetOpensThePortalHome() {
        // A path starting with two slashes would name a host once resolved, so the activity is
        // expected to ignore it and load ORIGIN + "/".
        val intent = Intent(Fixture.ctx, MainActivity::class.java).putExtra("path", "//evil.example/x")
        val web = shadowOf(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()).contentView as WebView
        assertEquals(BuildConfig.ORIGIN + "/", shadowOf(web).lastLoadedUrl)
    }
}
