/*
 * Checks that the settings check boxes are stored, read back when the screen is reopened, and
 * applied by the book view and the single page view. Also checks that About shows its version line
 * and that each of its buttons starts its own intent. `open` clicks a menu item and builds
 * whatever activity was started, after asserting its class. readPromo opens the promo book from
 * the shelf and, when the zoom icon is visible, follows it to the single page screen.
 */
package com.mimevia.tools.mypicturebooks

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.util.TypedValue
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.mimevia.tools.mypicturebooks.models.AppStatus
import com.mimevia.tools.mypicturebooks.models.Book
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.emilsjolander.flipview.FlipView

@RunWith(RobolectricTestRunner::class)
class SettingsAboutTest {
    /**
     * setup() runs the whole create-to-resume cycle, so the opened screen is ready to be clicked.
     */
    private fun <T : Activity> open(from: Activity, menuId: Int, cls: Class<T>): T {
        shadowOf(from).clickMenuItem(menuId)
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * TextView.textSize reports pixels, so the expected sp size is converted with the device's
     * display metrics.
     */
    private fun sp(a: Activity, size: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, a.resources.displayMetrics)

    /** Opens the promo book from the shelf on its first spread; returns it with the started single page (or null). */
    private fun readPromo(shelf: Activity): Pair<Activity, Activity?> {
        val g = shelf.findViewById<android.widget.GridView>(R.id.gridView)
        // Takes the first adapter position that holds a Book, skipping header cells.
        val p = (0 until g.adapter.count).first { g.adapter.getItem(it) is Book }
        g.performItemClick(null, p, g.adapter.getItemId(p))
        val view = Robolectric.buildActivity(BookViewActivity::class.java, shadowOf(shelf).nextStartedActivity).setup().get()
        view.findViewById<FlipView>(R.id.flip_view).flipTo(1)
        val zoom = view.findViewById<View>(R.id.bPageLeftZoom)
        // With the zoom icon hidden, no single page is opened and the second value is null.
        if (zoom.visibility != View.VISIBLE) return view to null
        zoom.performClick()
        val intent: Intent = shadowOf(view).nextStartedActivity
        return view to Robolectric.buildActivity(SinglePageActivity::class.java, intent).setup().get()
    }

    /**
     * With every box off, the book view is fixed to landscape and its text is 18 sp, and no zoom
     * icon is shown. With every box on, both screens follow the sensor and use 26 sp text.
     */
    @Test
    fun settingsAreStoredReloadedAndAppliedByBookViewAndSinglePage() {
        val shelf = AppHost.launch()
        val boxes = listOf(R.id.cbTextBig, R.id.cbShowZoomIcon, R.id.cbAllowRotation)
        val settings = open(shelf, R.id.action_settings, SettingsActivity::class.java)
        assertEquals(listOf(false, false, false), boxes.map { settings.findViewById<CheckBox>(it).isChecked })
        val (plain, none) = readPromo(shelf)
        assertEquals(null, none)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, plain.requestedOrientation)
        assertEquals(sp(plain, 18f), plain.findViewById<TextView>(R.id.tvPageLeftText).textSize, 0.01f)

        // Each click toggles a box and stores it; the reopened settings screen then shows the
        // stored values.
        boxes.forEach { settings.findViewById<CheckBox>(it).performClick() }
        val reloaded = open(shelf, R.id.action_settings, SettingsActivity::class.java)
        assertEquals(listOf(true, true, true), boxes.map { reloaded.findViewById<CheckBox>(it).isChecked })
        val (view, single) = readPromo(shelf)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, view.requestedOrientation)
        assertEquals(sp(view, 26f), view.findViewById<TextView>(R.id.tvPageLeftText).textSize, 0.01f)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, single!!.requestedOrientation)
        assertEquals(sp(single, 26f), single.findViewById<TextView>(R.id.tvSinglePageText).textSize, 0.01f)

        // text off and rotation off again; the zoom icon stays
        listOf(R.id.cbTextBig, R.id.cbAllowRotation).forEach { reloaded.findViewById<CheckBox>(it).performClick() }
        // The zoom icon box is still on, so a single page screen is opened again.
        val (_, single2) = readPromo(shelf)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, single2!!.requestedOrientation)
        assertEquals(sp(single2, 18f), single2.findViewById<TextView>(R.id.tvSinglePageText).textSize, 0.01f)
    }

    @Test
    fun aboutShowsVersionLineAndStartsEachButtonsIntent() {
        val about = open(AppHost.launch(), R.id.action_about, AboutActivity::class.java)
        // The version line is the app name, the SDK level and the app's unique id.
        assertEquals("My Picture Books  / Android SDK 35 / " + AppStatus.getUniqueAppId(),
            about.findViewById<TextView>(R.id.tvVersion).text.toString())
        val expected = mapOf(
            R.id.bAboutSendFeedback to listOf(Intent.ACTION_SENDTO, "mailto:feedback@picturebooks.example"),
            R.id.bAboutViewIdeaGorwr to listOf(Intent.ACTION_VIEW, "market://details?id=com.example.tools.ideagrowr"),
            R.id.bAboutViewSillyFace to listOf(Intent.ACTION_VIEW, "market://details?id=com.example.games.toy"),
            R.id.bAboutViewUX to listOf(Intent.ACTION_VIEW, "https://ux.example"),
            R.id.bAboutToTwitter to listOf(Intent.ACTION_VIEW, "https://t.me/"))
        // nextStartedActivity consumes the intent it returns, so each click's intent is read on
        // its own.
        for ((id, want) in expected) {
            about.findViewById<View>(id).performClick()
            val intent = shadowOf(about).nextStartedActivity
            assertEquals(want, listOf(intent.action, intent.data.toString()))
        }
    }
}
