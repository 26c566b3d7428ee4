/*
 * Checks the two switches in SettingsActivity, found as the first two children of its root layout.
 * Turned on, they mask money amounts in a placed finance widget and hide named rows in a freshly
 * drawn approvals widget. Turned off, both come back.
 */
package bd.risala.mrds

import android.widget.Switch
import bd.risala.mrds.Fixture.metric
import bd.risala.mrds.Fixture.row
import bd.risala.mrds.Fixture.texts
import bd.risala.mrds.Fixture.widget
import bd.risala.mrds.widget.ApprovalsWidget
import bd.risala.mrds.widget.FinanceReceiver
import bd.risala.mrds.widget.LARGE
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.Portal

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before fun setUp() { Fixture.setUp() }

    @Test fun privateModeMasksAmountsAndHidesNamedRowsUntilSwitchedOff() {
        Portal.widgets.put(widget("finance", metrics = listOf(metric("cash", "নগদ", 5000.0, "money"))))
            .put(widget("approvals", metrics = listOf(metric("count", "মোট", 1.0)), rows = listOf(row("করিম — ছুটি"))))
        Fixture.signIn()
        val finance = Fixture.place(FinanceReceiver::class.java)
        assertTrue("৳ ৫,০০০" in texts(Fixture.view(finance)))

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Relies on layout order: child 0 is the amounts switch and child 1 is the names switch.
        val (amounts, names) = (0 until 2).map { (settings.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup).getChildAt(it) as Switch }
        amounts.isChecked = true
        names.isChecked = true
        // The placed widget redraws asynchronously, so the test waits on its view instead of
        // reading it once.
        Fixture.pump { "৳ ••••" in texts(Fixture.view(finance)) }
        assertFalse("• করিম — ছুটি" in texts(Fixture.draw(ApprovalsWidget(), LARGE)))

        amounts.isChecked = false
        names.isChecked = false
        Fixture.pump { "৳ ৫,০০০" in texts(Fixture.view(finance)) }
        assertTrue("• করিম — ছুটি" in texts(Fixture.draw(ApprovalsWidget(), LARGE)))
    }
}
