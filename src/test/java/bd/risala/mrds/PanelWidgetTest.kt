package bd.risala.mrds

import bd.risala.mrds.Fixture.metric
import bd.risala.mrds.Fixture.row
import bd.risala.mrds.Fixture.widget
import bd.risala.mrds.widget.ApprovalsReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Portal

@RunWith(RobolectricTestRunner::class)
class PanelWidgetTest {
    @Before fun setUp() { Fixture.setUp() }

    @Test fun placedWidgetDrawsTheSnapshotAndATapOpensItsPath() {
        Portal.widgets.put(widget("approvals", metrics = listOf(metric("count", "মোট", 3.0)), rows = listOf(row("ছুটির আবেদন", "2"))))
        Fixture.signIn()
        val id = Fixture.place(ApprovalsReceiver::class.java)
        val texts = Fixture.texts(Fixture.view(id))
        println(texts)
        assertEquals("অনুমোদনের অপেক্ষায়", texts[0])
        assertTrue(texts.contains("৩"))
        val open = Fixture.tap(Fixture.view(id)!!, "অনুমোদনের অপেক্ষায়")
        println(open)
        assertEquals("/approvals", open!!.getStringExtra("path"))
        println(Fixture.texts(Fixture.draw(bd.risala.mrds.widget.ApprovalsWidget(), bd.risala.mrds.widget.LARGE)))
    }
}
