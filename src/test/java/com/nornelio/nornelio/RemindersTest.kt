package com.nornelio.nornelio

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The reminder jobs, driven through MainActivity's `nornelio/app` channel and the receivers. */
@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private lateinit var context: Context
    private lateinit var dart: DartSide
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Before
    fun boot() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        context = activity.applicationContext
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        dart = DartSide(activity.flutterEngine!!)
    }

    private fun app(method: String, args: Map<String, Any?> = emptyMap()) = dart.call(MainActivity.APP_CHANNEL, method, args).value

    @Test
    fun liveCountdownAppearsAndGoesWhenDisabledOrPast() {
        val values = mapOf("enabled" to true, "recordId" to "r9", "title" to "开会", "dueAt" to System.currentTimeMillis() + 600_000)
        app("syncReminderLiveActivity", mapOf("values" to values))
        val shown = notifications.getNotification(230010)
        assertEquals("开会", shown.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(shown.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN))

        app("syncReminderLiveActivity", mapOf("values" to values + ("enabled" to false)))
        assertNull(notifications.getNotification(230010))
        app("syncReminderLiveActivity", mapOf("values" to values))
        app("syncReminderLiveActivity", mapOf("values" to values + ("dueAt" to System.currentTimeMillis() - 1)))
        assertNull(notifications.getNotification(230010))
    }

    @Test
    fun lockScreenTodosShowTodaysOpenTodosWithTheSavedCompletion() {
        val tasks = listOf("a" to false, "b" to false, "c" to true).joinToString(",") { (id, done) ->
            """{"id":"$id","title":"任务$id","time":"09:00","completed":$done}"""
        }
        val prefs = context.getSharedPreferences("nornelio_home_widgets", 0)
        prefs.edit().putString("lockScreenTodos", """{"enabled":true,"tasks":[$tasks]}""")
            .putString("calendarTodoIds", "a\u001fb\u001fc")
            .putString("calendarTodoCompleted", "true\u001ffalse\u001ffalse").commit()
        app("refreshLockScreenTodos")
        val shown = notifications.getNotification(LockScreenTodos.ID)
        assertEquals("2", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("09:00  任务b", "09:00  任务c"), shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })
        val refresh = alarms.scheduledAlarms.single()
        assertEquals(LockScreenTodosReceiver::class.java.name, shadowOf(refresh.operation).savedIntent.component!!.className)

        // Once every todo is completed, the alarm's refresh removes the notification and stops refreshing.
        prefs.edit().putString("calendarTodoCompleted", "true\u001ftrue\u001ftrue").commit()
        LockScreenTodosReceiver().onReceive(context, shadowOf(refresh.operation).savedIntent)
        assertNull(notifications.getNotification(LockScreenTodos.ID))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
