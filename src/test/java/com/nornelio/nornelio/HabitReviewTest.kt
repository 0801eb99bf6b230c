/*
 * Drives the habit review reminder end to end under Robolectric. Each test first writes a SQLite
 * file named nornelio.db with three habits and a preferences row, then asks the scheduler for the
 * next review, either over MainActivity's app channel or by calling HabitReviewScheduler directly.
 * The first test follows the saved time into the shadow AlarmManager, then into deliver, which
 * starts the overlay service. It then checks that only habits without a check-in today are listed,
 * and exercises the snooze and check-in buttons. The second test checks that quiet hours shift the
 * next time and refuse a snooze. The scheduler's shared preferences, read through nextAt, are the
 * state every assertion compares against.
 */
package com.nornelio.nornelio

import android.app.AlarmManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.LocalDate
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HabitReviewTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Colours are stored as Long ARGB values in one JSON object under the keys the appearance
     * payload carries.
     */
    private val theme = JSONObject().put("primary", 0xFF2E7D5BL).put("surface", 0xFFFFFFFFL).put("secondary", 0xFF5F6B66L)
        .put("onSurface", 0xFF1B1F1DL).put("onPrimary", 0xFFFFFFFFL)
    /**
     * The same theme is given for light and dark, so the outcome does not depend on which mode
     * ends up applying.
     */
    private val appearance = mapOf("enabled" to true, "themeMode" to "light", "light" to theme, "dark" to theme)

    /** The Dart side's database with the columns the review reads: two open habits, one checked in today. */
    private fun database(config: JSONObject) {
        // The databases directory is created first, because opening a File path needs its parent
        // folder to exist on the fresh test filesystem.
        val file = context.getDatabasePath("nornelio.db").apply { parentFile!!.mkdirs() }
        // use closes the connection, so the rows are written before the code under test opens the
        // same file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE habits (id TEXT, name TEXT, created_at TEXT, schedule_type TEXT, weekdays TEXT, month_days TEXT, repeat_interval INTEGER, repeat_unit TEXT, record_mode TEXT, target_value REAL, goal_direction TEXT, challenge_target REAL, icon_name TEXT, archived INTEGER)")
            db.execSQL("CREATE TABLE habit_checkins (habit_id TEXT, day TEXT, value REAL)")
            db.execSQL("CREATE TABLE settings (key TEXT, value TEXT)")
            // All three habits are daily, completion-mode, target 1 and not archived, so they
            // differ only in id, name and icon; h1 gets "water" and the others "book".
            for ((id, name) in listOf("h1" to "喝水", "h2" to "读书", "h3" to "跑步")) {
                db.execSQL(
                    "INSERT INTO habits VALUES (?, ?, '2024-01-01', 'daily', '', '', 1, '', 'completion', 1, 'higher', NULL, ?, 0)",
                    arrayOf(id, name, if (id == "h1") "water" else "book"),
                )
            }
            // Only h3 gets a check-in, dated today in ISO form (for example 2024-05-03), so h3 is
            // the habit the review must leave out.
            db.execSQL("INSERT INTO habit_checkins VALUES ('h3', ?, 1)", arrayOf(LocalDate.now().toString()))
            db.execSQL("INSERT INTO settings VALUES ('habit_review_preferences_v1', ?)", arrayOf(config.toString()))
        }
    }

    /**
     * Returns the minute of the day a given number of minutes from now, with Calendar wrapping
     * past midnight. For example, at 22:30 plus 180 minutes the time is 01:30, giving 1 * 60 + 30
     * = 90.
     */
    private fun minuteFromNow(minutes: Int) = Calendar.getInstance().run {
        add(Calendar.MINUTE, minutes); get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE)
    }

    /**
     * Reads the time the scheduler saved for its next review; 0 means nothing is saved.
     */
    private fun nextAt() = context.getSharedPreferences(HabitReviewScheduler.PREFS, Context.MODE_PRIVATE).getLong("nextAt", 0)

    /**
     * The views Robolectric recorded as added to the service's WindowManager, that is, the overlay
     * windows it opened.
     */
    private fun overlays(service: android.app.Service) = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views

    /**
     * Depth-first list of the root and every descendant, so views can be searched by text or tag
     * at any depth.
     */
    private fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    @Test
    fun dueReviewShowsTheOverlayWithUncheckedHabitsAndItsActionsWork() {
        // One review time three hours ahead with quiet hours off, so the next time lies in the
        // future and nothing shifts it.
        database(JSONObject().put("enabled", true).put("quietHours", false).put("times", JSONArray().put(JSONObject().put("minuteOfDay", minuteFromNow(180)))))
        // setup() runs the activity through its lifecycle, so the engine's channels exist before
        // DartSide calls them.
        val dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!)
        dart.call(MainActivity.APP_CHANNEL, "syncHabitReview", mapOf("appearance" to appearance))
        // The alarm actually registered must fire at exactly the time the scheduler saved.
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)!!).peekNextScheduledAlarm()!!
        assertEquals(nextAt(), alarm.triggerAtTime)

        // Overlay permission is granted before delivery, because this path expects the overlay
        // service to be started.
        ShadowSettings.setCanDrawOverlays(true)
        // Passing the saved time stands in for the alarm firing.
        HabitReviewScheduler.deliver(context, nextAt())
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(HabitReviewOverlayService::class.java.name, app.nextStartedService.component!!.className)

        // startCommand(0, 1) runs onStartCommand with no flags and start id 1 on a fresh service
        // instance.
        val service = Robolectric.buildService(HabitReviewOverlayService::class.java).create().startCommand(0, 1).get()
        // single also asserts that exactly one window carries this tag.
        val overlay = overlays(service).single { it.tag == "habit-review-content" }
        val texts = views(overlay).filterIsInstance<TextView>().map { it.text.toString() }
        // The text list is the failure message; h3 must be absent because it was checked in today.
        assertTrue(texts.toString(), "喝水" in texts && "读书" in texts && "跑步" !in texts)

        // 稍后提醒, then one hour: the review alarm moves to that time.
        views(overlay).filterIsInstance<TextView>().first { it.text == "稍后提醒" }.performClick()
        val choices = overlays(service).single { it.tag == "habit-review-snooze" }
        val before = System.currentTimeMillis()
        views(choices).first { it.tag == "reminder-snooze-2" }.performClick()
        val snoozeAt = context.getSharedPreferences(HabitReviewScheduler.PREFS, Context.MODE_PRIVATE).getLong("snoozeAt", 0)
        // Accepts 3,599,000 to 3,660,000 ms after before, that is, one hour give or take the clock
        // reads made between taking before and the scheduler computing its time.
        assertTrue(snoozeAt in before + 3_599_000..before + 3_660_000)
        // The snooze replaces the pending alarm, so the next alarm now fires at snoozeAt.
        assertEquals(snoozeAt, shadowOf(context.getSystemService(AlarmManager::class.java)!!).peekNextScheduledAlarm()!!.triggerAtTime)

        // 去打卡 opens the habit board.
        val again = Robolectric.buildService(HabitReviewOverlayService::class.java).create().startCommand(0, 1).get()
        // A second service start shows the review content again after the snooze.
        val review = overlays(again).single { it.tag == "habit-review-content" }
        views(review).filterIsInstance<TextView>().first { it.text == "去打卡" }.performClick()
        // The started activity carries the same homeWidgetKind extra that MainActivityTest shows
        // being forwarded to Dart.
        assertEquals("habit_wide", app.nextStartedActivity.getStringExtra("homeWidgetKind"))
    }

    @Test
    fun quietHoursMoveTheReviewToTheNextAllowedTime() {
        // 23:30 falls in the default quiet hours (23:00 to 07:00); only 20:00 is left.
        database(JSONObject().put("enabled", true).put("times", JSONArray().put(JSONObject().put("minuteOfDay", 23 * 60 + 30)).put(JSONObject().put("minuteOfDay", 20 * 60))))
        HabitReviewScheduler.sync(context, appearance)
        val at = Calendar.getInstance().apply { timeInMillis = nextAt() }
        // Only the hour and minute are compared, so the check holds whether the 20:00 found is
        // today's or tomorrow's.
        assertEquals(20 to 0, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))
        // A snooze into quiet hours is refused.
        val quiet = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 30) }
        // The target is tomorrow at 23:30, which is always in the future, so the refusal can only
        // come from quiet hours; snooze reports it as false.
        assertEquals(false, HabitReviewScheduler.snooze(context, quiet.timeInMillis))
    }
}
