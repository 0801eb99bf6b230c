/*
 * Shows reminder popups as a small dialog-style activity that can appear over the lock screen,
 * with the window sized to fit the card view that ReminderPopupContent renders. The activity
 * gathers reminders from saved state, its launch intent and ReminderAlarmScheduler.pendingPopups
 * into content, then calls show. A receiver handles dismiss broadcasts and screen-on or
 * user-present events. Once the screen is interactive and unlocked and overlay permission is
 * granted, the first pending reminder is handed to ReminderPopupService and the activity finishes.
 * Companion helpers build launch intents, pick service or activity, decode reminder JSON and
 * compute snooze times.
 */
package com.nornelio.nornelio

import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import java.util.Calendar
import org.json.JSONObject

internal class ReminderPopupActivity : Activity() {
    /**
     * Assigned in onCreate before the receiver is registered, so onReceive can use it.
     */
    private lateinit var content: ReminderPopupContent

    private val dismissReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // DISMISS removes one record by id; the other registered actions (screen on, user
            // present) only retry the hand-off to the overlay service.
            if (intent.action == DISMISS) {
                intent.getStringExtra("recordId")?.let(content::dismissRecord)
            } else {
                handOffAfterUnlock()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 and later use the activity methods; older versions need the deprecated window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        setFinishOnTouchOutside(false)
        content = ReminderPopupContent(
            context = this,
            render = { view ->
                setContentView(view)
                val metrics = resources.displayMetrics
                val isCustomPicker = view.tag == "reminder-custom-picker"
                val largeText =
                    resources.configuration.fontScale >= 1.5f
                val cardWidth =
                    if (isCustomPicker) {
                        // For the custom picker, the width is 420dp capped at screen width minus
                        // 16dp. For example, at density 2.625 on a 1080px screen: min(1102, 1080 -
                        // 42) = 1038. Otherwise, 400dp capped at 94% of the width gives min(1050,
                        // 1015) = 1015.
                        minOf((420 * metrics.density).toInt(), metrics.widthPixels - (16 * metrics.density).toInt())
                    } else {
                        minOf((400 * metrics.density).toInt(), (metrics.widthPixels *
                            0.94).toInt())
                    }
                val availableHeight =
                    if (isCustomPicker) {
                        // For the picker, the height limit is the smaller of 90% of the screen and
                        // the screen minus 80dp (large text) or 100dp. On a 2340px screen at
                        // 2.625: min(2106, 2340 - 262) = 2078. The view is measured at exactly
                        // cardWidth and at most this height, and the window takes the measured
                        // height.
                        minOf(
                            (metrics.heightPixels * 0.90).toInt(),
                            metrics.heightPixels - ((if (largeText) 80 else 100) *
                                metrics.density).toInt(),
                        )
                    } else {
                        (metrics.heightPixels * 0.82).toInt()
                    }
                val widthSpec =
                    View.MeasureSpec.makeMeasureSpec(cardWidth, View.MeasureSpec.EXACTLY)
                val heightSpec =
                    View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.AT_MOST)
                view.measure(widthSpec, heightSpec)
                val height = view.measuredHeight.coerceAtMost(availableHeight)
                window.setLayout(
                    cardWidth,
                    height,
                )
                window.setBackgroundDrawableResource(android.R.color.transparent)
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                window.attributes =
                    window.attributes.apply {
                        // The window background is transparent and FLAG_DIM_BEHIND is set, so this
                        // 0.46 dim darkens whatever is behind the card.
                        dimAmount =
                            .46f
                    }
            },
            close = ::finish,
        )
        // One filter covers the app's own DISMISS broadcast and the two system screen events.
        val filter =
            IntentFilter(DISMISS).apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            }
        // On API 33 and later the receiver is not exported; dismissRecord still reaches it because
        // it targets this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dismissReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(dismissReceiver, filter)
        }
        // After recreation, the saved JSON list restores the queue; entries that fail to decode
        // are dropped.
        savedInstanceState
            ?.getStringArrayList("pending")
            ?.forEach { json -> decode(json)?.let(content::enqueue) }
        // The launch extra is read only on a fresh start, because after recreation the saved list
        // already holds it.
        if (savedInstanceState == null) decode(intent.getStringExtra(REMINDER))?.let(
            content::enqueue
        )
        ReminderAlarmScheduler.pendingPopups(this).forEach(content::enqueue)
        // A snooze launch focuses the reminder's schedule so its snooze options apply to it.
        if (intent.getBooleanExtra(SNOOZE, false)) {
            decode(intent.getStringExtra(REMINDER))?.let {
                content.focus(it.scheduleId)
            }
        }
        // A saved value takes precedence over the launch intent's flag.
        content.snoozeExpanded =
            savedInstanceState?.getBoolean(SNOOZE) ?: intent.getBooleanExtra(SNOOZE, false)
        // Restored only if the key was saved; otherwise the custom time stays null.
        content.customTimeMillis =
            savedInstanceState
                ?.takeIf { it.containsKey("customTimeMillis") }
                ?.getLong("customTimeMillis")
        content.show()
    }

    override fun onResume() {
        super.onResume()
        // The device may have been unlocked while this activity was paused, so the hand-off is
        // tried again here.
        handOffAfterUnlock()
    }

    // Once the screen is unlocked and overlays are allowed, the overlay service takes over the still-pending reminder.
    private fun handOffAfterUnlock() {
        // Stays as an activity while finishing, while the screen is off or locked, or without
        // overlay permission.
        if (isFinishing || !screenAvailable(this) || !Settings.canDrawOverlays(this)) return
        val reminder = content.pending.values.firstOrNull() ?: return
        // Hands off only if the scheduler still lists this schedule as pending, so a reminder
        // already handled elsewhere is not shown again.
        if (ReminderAlarmScheduler.pendingPopups(this).none { it.scheduleId == reminder.scheduleId }) return
        runCatching {
            ContextCompat.startForegroundService(
                this,
                Intent(this, ReminderPopupService::class.java)
                    .putExtra(REMINDER, reminder.toJson().toString())
                    .putExtra(SNOOZE, content.snoozeExpanded)
                    .also { intent -> content.customTimeMillis?.let { intent.putExtra("customTimeMillis", it) } },
            )
            // Finishes only after the service start succeeds; if it throws, the failure is logged
            // and this popup stays open.
            finish()
        }.onFailure { Log.w("ReminderPopup", "Unable to restore reminder after unlock", it) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls see the newest extras.
        setIntent(intent)
        ReminderAlarmScheduler.pendingPopups(this).forEach(content::enqueue)
        decode(intent.getStringExtra(REMINDER))?.let {
            content.enqueue(it)
            if (intent.getBooleanExtra(
                    SNOOZE,
                    false,
                )
            ) {
                content.focus(it.scheduleId)
            }
        }
        // This only ever expands the snooze panel; an intent without the flag leaves the current
        // state.
        if (intent.getBooleanExtra(SNOOZE, false)) content.snoozeExpanded = true
        content.show()
        handOffAfterUnlock()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved as JSON strings, which onCreate reads back through decode.
        outState.putStringArrayList(
            "pending",
            ArrayList(content.pending.values.map { it.toJson().toString() }),
        )
        outState.putBoolean(SNOOZE, content.snoozeExpanded)
        content.customTimeMillis?.let { outState.putLong("customTimeMillis", it) }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Content is disposed before the receiver is unregistered.
        content.dispose()
        unregisterReceiver(dismissReceiver)
        super.onDestroy()
    }

    companion object {
        const val REMINDER = "reminder"
        const val SNOOZE = "snoozeExpanded"
        const val DISMISS = "com.nornelio.nornelio.DISMISS_REMINDER_POPUP"

        /**
         * NEW_TASK lets callers outside an activity, such as services or receivers, start this
         * popup.
         */
        internal fun intent(
            context: Context,
            reminder: PersistedReminder,
            snooze: Boolean = false,
        ): Intent =
            Intent(context, ReminderPopupActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(REMINDER, reminder.toJson().toString())
                .putExtra(SNOOZE, snooze)

        /**
         * With overlay permission the service shows the reminder. Without it, the activity opens
         * only if the screen is on and unlocked and the app is in the foreground; otherwise
         * nothing is shown. Any exception is logged, not thrown.
         */
        internal fun showIfAllowed(context: Context, reminder: PersistedReminder) {
            runCatching {
                if (Settings.canDrawOverlays(context)) {
                    ContextCompat.startForegroundService(
                        context,
                        Intent(context, ReminderPopupService::class.java).putExtra(
                            REMINDER,
                            reminder.toJson().toString(),
                        ),
                    )
                } else if (screenAvailable(context) && NornelioApplication.isInForeground()) {
                    context.startActivity(intent(context, reminder))
                }
            }.onFailure { Log.w("ReminderPopup", "Unable to display reminder", it) }
        }

        /**
         * True only when the screen is interactive and the keyguard is not locked.
         */
        internal fun screenAvailable(context: Context): Boolean =
            context.getSystemService(PowerManager::class.java).isInteractive &&
                !context.getSystemService(KeyguardManager::class.java).isKeyguardLocked

        internal fun dismissRecord(context: Context, recordId: String) {
            // Limiting the broadcast to this package pairs with the non-exported receiver
            // registration.
            context.sendBroadcast(
                Intent(DISMISS).setPackage(
                    context
                        .packageName,
                ).putExtra("recordId", recordId),
            )
        }

        /**
         * Returns null for a null source, malformed JSON, or a fromJson failure.
         */
        internal fun decode(source: String?): PersistedReminder? =
            source?.let {
                runCatching {
                    PersistedReminder.fromJson(JSONObject(it))
                }.getOrNull()
            }

        /**
         * Choices 0–4 add a fixed offset, 5 and 6 snap to a clock time, 7 keeps now, and any other
         * value throws IllegalStateException.
         */
        internal fun snoozeTime(choice: Int, now: Long = System.currentTimeMillis()): Long {
            val calendar =
                Calendar
                    .getInstance()
                    .apply { timeInMillis = now }
            when (choice) {
                0 -> calendar.add(Calendar.MINUTE, 15)
                1 -> calendar.add(Calendar.MINUTE, 30)
                2 -> calendar.add(Calendar.HOUR_OF_DAY, 1)
                3 -> calendar.add(Calendar.HOUR_OF_DAY, 3)
                4 -> calendar.add(Calendar.DAY_OF_YEAR, 1)
                // 15:00 today, or tomorrow if that time has already passed
                5 -> {
                    // At 16:20, choice 5 gives 15:00 tomorrow; at 09:10 it gives 15:00 today.
                    if (calendar.get(Calendar.HOUR_OF_DAY) >= 15) {
                        calendar.add(Calendar.DAY_OF_YEAR, 1)
                    }
                    calendar.set(Calendar.HOUR_OF_DAY, 15)
                    calendar.set(Calendar.MINUTE, 0)
                }

                // Start of the next hour
                6 -> {
                    // At 10:40, choice 6 gives 11:00.
                    calendar.add(Calendar.HOUR_OF_DAY, 1)
                    calendar.set(Calendar.MINUTE, 0)
                }

                7 -> {}

                else -> error("Unknown snooze choice")
            }
            // Choices 4–7 drop seconds and milliseconds, so choice 7 at 10:40:37.512 returns
            // 10:40:00.000; choices 0–3 keep them.
            if (choice >= 4) {
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
            }
            return calendar.timeInMillis
        }
    }
}
