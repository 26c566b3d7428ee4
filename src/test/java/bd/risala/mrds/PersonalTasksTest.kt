/*
 * Drives the personal-task screens through their real views. It covers QuickAddActivity's form
 * with its date and time pickers, PersonalTasksActivity's board of rows, discards and notices, and
 * the signed-out prompt of both screens. Each test signs teacher-1 in through Fixture first,
 * because the queue read back here is that user's file. Signing out is done by running the portal
 * page with Portal.user set to null, after which both screens show a prompt instead of their form.
 */
package bd.risala.mrds

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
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
import org.robolectric.shadows.ShadowDialog
import stubs.Portal

@RunWith(RobolectricTestRunner::class)
class PersonalTasksTest {
    @Before fun setUp() { Fixture.setUp() }

    private val today get() = AwqatTime.dhakaDate(System.currentTimeMillis())
    /**
     * Reads teacher-1's queue through TaskQueueFiles. The raw file itself does not show the action
     * text, as checked in the first test.
     */
    private fun queue() = TaskQueueFiles.read(Fixture.ctx, "teacher-1")
    private fun Activity.content(): View = findViewById<View>(android.R.id.content)!!
    /**
     * Finds the innermost clickable view showing text, throwing if there is none, so a missing
     * button fails the test at once.
     */
    private fun Activity.button(text: String) = Fixture.clickable(content(), text)!!

    @Test fun quickAddQueuesATaskWithItsDateAndTime() {
        Fixture.signIn("teacher-1")
        val sheet = Robolectric.buildActivity(QuickAddActivity::class.java).setup().get()
        sheet.findViewById<EditText>(R.id.quick_add_title)!!.setText("  অভিভাবক   সভা ")
        sheet.findViewById<EditText>(R.id.quick_add_note)!!.setText("অফিস কক্ষে")
        val timeButton = sheet.button("সময় (ঐচ্ছিক)") as Button
        // The time button starts disabled because a time without a date is invalid.
        assertFalse(timeButton.isEnabled)
        sheet.button("তারিখ (ঐচ্ছিক)").performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2027, 0, 5) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Fixture.idle()
        assertTrue(timeButton.isEnabled)
        timeButton.performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(9, 30) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Fixture.idle()
        assertEquals("সময়: ৯:৩০", timeButton.text.toString())
        sheet.findViewById<Button>(R.id.quick_add_save)!!.performClick()

        val create = queue().pending.single()
        // The title's extra spaces are collapsed, and the note, date and minute reach the single
        // create unchanged.
        assertEquals(listOf("create", "অভিভাবক সভা", "অফিস কক্ষে", "2027-01-05", 570),
            listOf(create.type, create.title, create.note, create.dueDate, create.dueMinute))
        // The queue file's bytes contain no readable "create", so the queue is not written as
        // plain JSON.
        assertFalse(String(TaskQueueFiles.file(Fixture.ctx, "teacher-1").readBytes()).contains("create"))
        assertTrue(sheet.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(sheet).resultCode)
    }

    @Test fun quickAddKeepsTheSheetOpenOnAnEmptyTitleAndAsksToSignInWhenSignedOut() {
        Fixture.signIn("teacher-1")
        val sheet = Robolectric.buildActivity(QuickAddActivity::class.java).setup().get()
        // An empty title shows the validation message, keeps the sheet open and queues nothing.
        sheet.findViewById<Button>(R.id.quick_add_save)!!.performClick()
        assertEquals("কাজের শিরোনাম লিখুন", sheet.findViewById<TextView>(R.id.quick_add_error)!!.text.toString())
        assertFalse(sheet.isFinishing)
        assertTrue(queue().pending.isEmpty())

        // Signed out, the sheet has no form, only a button that starts MainActivity.
        Portal.user = null
        Fixture.portalPage()
        val prompt = Robolectric.buildActivity(QuickAddActivity::class.java).setup().get()
        assertNull(prompt.findViewById<View>(R.id.quick_add_title))
        prompt.button("RISALA খুলুন").performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(prompt).nextStartedActivity.component!!.className)
    }

    @Test fun boardShowsOrderedTasksAndTogglesDiscardsAndDismissesNotices() {
        // The portal holds three tasks: one done, one due today and one due yesterday. A local
        // create and a toggle of an unknown id are then sent by a page run, which refuses the
        // toggle. The second create comes after that run, so it stays pending.
        val yesterday = AwqatTime.dhakaDate(System.currentTimeMillis() - 86_400_000L)
        Portal.addTask("শেষ হওয়া কাজ", status = "DONE")
        Portal.addTask("আজকের কাজ", dueDate = today)
        Portal.addTask("পুরোনো কাজ", dueDate = yesterday)
        Fixture.signIn("teacher-1")
        val store = PersonalTaskStore.current(Fixture.ctx)!!
        store.add("নতুন কাজ", null, null, null)
        store.setDone("00000000-0000-0000-0000-000000000000", true)
        Fixture.portalPage() // sends both; the unknown task comes back refused
        store.add("অপেক্ষমাণ কাজ", null, null, null)

        val board = Robolectric.buildActivity(PersonalTasksActivity::class.java).setup().get()
        // Only task rows start with a box glyph. The expected order is overdue, today, the applied
        // create, the pending create marked as awaiting sync, then the done task.
        val rows = Fixture.texts(board.content()).filter { it.startsWith("☐") || it.startsWith("☑") }
        assertEquals(listOf("☐ পুরোনো কাজ · দেরি", "☐ আজকের কাজ · আজ", "☐ নতুন কাজ", "☐ অপেক্ষমাণ কাজ · সিঙ্ক বাকি",
            "☑ শেষ হওয়া কাজ"), rows)
        assertTrue("সম্পন্ন চিহ্ন: কাজটি পাওয়া যায়নি" in Fixture.texts(board.content()))

        // Tapping today's row marks it done at once and labels it as awaiting sync.
        board.button("☐ আজকের কাজ · আজ").performClick()
        assertTrue("☑ আজকের কাজ · সিঙ্ক বাকি" in Fixture.texts(board.content()))
        // Discarding the pending create and clearing the notices leaves only the done-toggle from
        // the tap in the queue.
        board.button("বাদ দিন: অপেক্ষমাণ কাজ").performClick()
        board.button("বার্তাগুলো মুছুন").performClick()
        val shown = Fixture.texts(board.content())
        assertFalse(shown.any { it.contains("অপেক্ষমাণ কাজ") || it.contains("কাজটি পাওয়া যায়নি") })
        assertEquals(listOf("done"), queue().pending.map { it.type })
    }

    @Test fun boardOpensTheSheetAsksForASyncAndAsksToSignInWhenSignedOut() {
        Fixture.signIn("teacher-1")
        val board = Robolectric.buildActivity(PersonalTasksActivity::class.java).setup().get()
        board.findViewById<Button>(R.id.personal_add)!!.performClick()
        assertEquals(QuickAddActivity::class.java.name, shadowOf(board).nextStartedActivity.component!!.className)
        // The sync button books unique work "mrds-widgets-now" in the test WorkManager.
        board.findViewById<Button>(R.id.personal_sync)!!.performClick()
        assertEquals(1, androidx.work.WorkManager.getInstance(Fixture.ctx).getWorkInfosForUniqueWork("mrds-widgets-now").get().size)

        Portal.user = null
        Fixture.portalPage()
        val prompt = Robolectric.buildActivity(PersonalTasksActivity::class.java).setup().get()
        assertNull(prompt.findViewById<View>(R.id.personal_add))
        assertTrue(Fixture.texts(prompt.content()).contains("RISALA খুলুন"))
    }
}
