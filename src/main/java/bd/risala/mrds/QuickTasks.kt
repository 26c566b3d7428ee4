/*
 * Shared helpers that convert dp to pixels, build the two button styles, gold-filled and
 * navy-outlined, and the sign-in prompt, used by the quick-add sheet and the personal tasks screen.
 */
package bd.risala.mrds

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

// Brand colours: deep navy ink on gold.
private const val NAVY: Int = 0xFF0F1F3D.toInt()
private const val GOLD: Int = 0xFFC9A227.toInt()
private const val MUTED: Int = 0xFF5B6475.toInt()
private const val IVORY: Int = 0xFFF8F4EA.toInt()

/**
 * Truncates rather than rounds: with density 2.75, 16 dp gives 44 px.
 */
internal fun Activity.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

internal fun Activity.goldButton(label: String, onClick: () -> Unit): Button =
    Button(this).apply {
        text = label
        isAllCaps = false
        setTextColor(NAVY)
        textSize = 15f
        background = GradientDrawable().apply {
            setColor(GOLD); cornerRadius = dp(10).toFloat()
        }
        minHeight = dp(48)
        setOnClickListener { onClick() }
    }

/**
 * Same size and text as goldButton, but with a transparent fill and a 1 dp navy outline.
 */
internal fun Activity.plainButton(label: String, onClick: () -> Unit): Button =
    Button(this).apply {
        text = label
        isAllCaps = false
        setTextColor(NAVY)
        textSize = 15f
        background = GradientDrawable().apply {
            setColor(0x00000000)
            setStroke(dp(1), NAVY); cornerRadius = dp(10).toFloat()
        }
        minHeight = dp(48)
        setOnClickListener { onClick() }
    }

/**
 * Without a signed-in user: a note and a button that opens MainActivity and closes this screen.
 */
internal fun Activity.signInPrompt(root: LinearLayout) {
    root.addView(TextView(this).apply {
        text = "আগে RISALA অ্যাপে লগইন করুন — তারপর উইজেট থেকে নিজের কাজ যোগ করা যাবে।"
        setTextColor(MUTED)
        val g = dp(16) / 2; setPadding(0, g, 0, g)
    })
    root.addView(goldButton("RISALA খুলুন") {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    })
}
