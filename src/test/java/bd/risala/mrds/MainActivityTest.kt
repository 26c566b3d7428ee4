package bd.risala.mrds

import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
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

    @Test fun launchOpensThePortalAtTheWidgetsPathAndThePagePublishes() {
        Portal.user = "teacher-1"
        Portal.widgets.put(Fixture.widget("attendance", metrics = listOf(Fixture.metric("rate", "উপস্থিতি", 92.0, "percent"))))
        val intent = Intent(Fixture.ctx, MainActivity::class.java).putExtra("path", "/attendance")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        Fixture.idle()
        val web = shadowOf(activity).contentView as WebView
        assertEquals(BuildConfig.ORIGIN + "/attendance", shadowOf(web).lastLoadedUrl)
        val snap = Store.load(activity)!!
        assertEquals("teacher-1", snap.userId)
        assertEquals(92.0, snap.widgets.getValue("attendance").metrics[0].value)
    }
}
