/*
 * Builds, in code, a bottom sheet that adds a personal task through the store from
 * PersonalTaskStore.current, or shows a prompt to open MainActivity when that store is null. The
 * picker dialogs write the due date and minute fields, refreshLabels reads them, and they are
 * saved and restored across recreation. Saving validates, adds, refreshes widgets, and only then
 * closes with RESULT_OK.
 */
package bd.risala.mrds

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.time.LocalDate

/**
 * Native quick-add sheet anchored to the bottom of the screen. Adds a personal
 * task (title, optional note, optional due date and time) to the signed-in
 * user's task list.
 */
class QuickAddActivity : Activity() {

    private var dueDate: String? = null   // ISO date; null = no date.
    /**
     * Holds hour*60+minute, so 9:30 is stored as 570; a time can only be set while a date is set,
     * because the time button is disabled otherwise.
     */
    private var dueMinute: Int? = null    // Minutes after midnight; null = no time.

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored so the form survives rotation/process death.
        dueDate = savedInstanceState?.getString("dueDate")
        // putInt cannot hold null, so a missing time is saved as -1 and any negative value maps
        // back to null here; on first launch the bundle is null and both fields stay null.
        dueMinute = savedInstanceState?.getInt("dueMinute", -1)?.takeIf { it >= 0 }
        window.setGravity(Gravity.BOTTOM)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // A null store means no signed-in user; that branch returns early, so every later use of
        // store is non-null.
        val store = PersonalTaskStore.current(this)
        val pad = dp(16)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply {
                setColor(0xFFF8F4EA.toInt())
                // Top corners rounded, bottom flush.
                cornerRadii = floatArrayOf(
                    dp(18).toFloat(), dp(18).toFloat(), dp(18).toFloat(), dp(18).toFloat(),
                    0f, 0f, 0f, 0f)
            }
        }

        root.addView(TextView(this).apply {
            text = "নতুন কাজ"
            textSize = 18f
            setTextColor(0xFF0F1F3D.toInt())
            paint.isFakeBoldText = true
        })

        if (store != null) {
            root.addView(TextView(this).apply {
                // Shown only when a signed-in task store is available.
                text = "MRDS-এর \"আমার কাজ\"-এ যোগ হবে (নিজের জন্য)"
                textSize = 12f
                setTextColor(0xFF5B6475.toInt())
            })
        }

        // Without a store the sheet holds only a sign-in message and a button that opens
        // MainActivity and closes this screen. setContentView is called here because the early
        // return skips the one at the end.
        if (store == null) {
            signInPrompt(root)
            setContentView(root)
            return
        }

        val title = EditText(this).apply {
            id = R.id.quick_add_title
            hint = "কাজের শিরোনাম"
            maxLines = 3
            textSize = 16f
            filters = arrayOf(InputFilter.LengthFilter(PersonalTaskLogic.MAX_TITLE))
            // IME action Done submits the form. A multi-line input type would hide Done behind
            // Enter, so the type is single-line and the text still wraps up to three lines.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            imeOptions = EditorInfo.IME_ACTION_DONE
            setHorizontallyScrolling(false)
            maxLines = 3
        }
        val note = EditText(this).apply {
            id = R.id.quick_add_note
            hint = "নোট (ঐচ্ছিক)"
            maxLines = 4
            textSize = 14f
            filters = arrayOf(InputFilter.LengthFilter(PersonalTaskLogic.MAX_NOTE))
        }
        val error = TextView(this).apply {
            id = R.id.quick_add_error
            setTextColor(0xFFB42318.toInt())
            textSize = 13f
        }

        // Both buttons start with empty labels and no-op handlers so each listener below can
        // reference the other button; refreshLabels supplies the text.
        val dateBtn = plainButton("") { }
        val timeBtn = plainButton("") { }

        dateBtn.setOnClickListener {
            // The picker opens on the stored date, or on AwqatTime.dhakaDate for now when none is
            // set; LocalDate.parse needs that value in ISO form.
            val today = LocalDate.parse(
                dueDate ?: AwqatTime.dhakaDate(System.currentTimeMillis()))
            // DatePickerDialog counts months from 0, hence m + 1: picking March arrives as 2 and
            // is stored as month 3.
            DatePickerDialog(this, { _, y, m, d ->
                dueDate = LocalDate.of(y, m + 1, d).toString()
                refreshLabels(dateBtn, timeBtn)
            }, today.year, today.monthValue - 1, today.dayOfMonth).apply {
                // Clearing the date also clears the time, keeping the rule that no time exists
                // without a date.
                setButton(DialogInterface.BUTTON_NEUTRAL, "তারিখ নেই") { _, _ ->
                    dueDate = null; dueMinute = null; refreshLabels(dateBtn, timeBtn)
                }
            }.show()
        }
        timeBtn.setOnClickListener {
            // With no time set the picker starts at 540 minutes: 540 / 60 = 9 hours and 540 % 60 =
            // 0 minutes. The false argument selects a 12-hour clock.
            val m = dueMinute ?: 9 * 60
            TimePickerDialog(this, { _, h, mn ->
                dueMinute = h * 60 + mn; refreshLabels(dateBtn, timeBtn)
            }, m / 60, m % 60, false).apply {
                setButton(DialogInterface.BUTTON_NEUTRAL, "সময় নেই") { _, _ ->
                    dueMinute = null; refreshLabels(dateBtn, timeBtn)
                }
            }.show()
        }
        refreshLabels(dateBtn, timeBtn)

        // The keyboard Done action and the save button share this path. A validation message stops
        // before storing; store.add can still throw IllegalArgumentException, whose message lands
        // in the same error line and keeps the sheet open.
        fun submit() {
            val err = PersonalTaskLogic.validate(title.text.toString(),
                note.text.toString(), dueDate, dueMinute)
            if (err != null) { error.text = err; return }
            try {
                store.add(title.text.toString(), note.text.toString(),
                    dueDate, dueMinute)
                Widgets.refreshAll(this)
                Toast.makeText(this, "যোগ হয়েছে — MRDS-এ পাঠানো হচ্ছে",
                    Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            } catch (e: IllegalArgumentException) { error.text = e.message }
        }
        title.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) { submit(); true } else false
        }

        root.addView(title)
        root.addView(error)
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            val g = pad / 2; setPadding(0, g, 0, 0)
            addView(dateBtn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginEnd = g })
            addView(timeBtn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        root.addView(note)
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, pad, 0, 0)
            // this@QuickAddActivity is needed because inside apply the receiver is the
            // LinearLayout, while plainButton and goldButton extend Activity.
            addView(this@QuickAddActivity.plainButton("বাতিল") { finish() }
                .apply { id = R.id.quick_add_cancel },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginEnd = pad / 2 })
            addView(this@QuickAddActivity.goldButton("সংরক্ষণ") { submit() }
                .apply { id = R.id.quick_add_save },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        setContentView(root)
        title.requestFocus()
    }

    /**
     * The date's yyyy-mm-dd parts are reversed to dd/mm/yyyy before Fmt.bn. The time goes through
     * Fmt.time. Unset values fall back to placeholder labels.
     */
    private fun refreshLabels(dateBtn: Button, timeBtn: Button) {
        dateBtn.text = dueDate?.let { "তারিখ: ${Fmt.bn(it.split('-').reversed().joinToString("/"))}" }
            ?: "তারিখ (ঐচ্ছিক)"
        timeBtn.text = dueMinute?.let { "সময়: ${Fmt.time(it)}" } ?: "সময় (ঐচ্ছিক)"
        timeBtn.isEnabled = dueDate != null
    }

    /**
     * The -1 sentinel matches the check in onCreate; a missing date is left out, so getString
     * returns null on restore.
     */
    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        dueDate?.let { out.putString("dueDate", it) }
        out.putInt("dueMinute", dueMinute ?: -1)
    }
}
