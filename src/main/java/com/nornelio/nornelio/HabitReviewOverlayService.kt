/*
 * Shows today's unfinished habit check-ins in a window drawn over other apps. It runs as a
 * foreground service with a silent, ongoing notification. onStartCommand reads the stored
 * appearance settings and the pending state, and calls stopSelf when display is off, nothing is
 * pending, the minute is quiet, or the scheduler refuses. Otherwise it builds the review panel and
 * plays sound and vibration cues. The review, snooze and custom-time screens are each built as a
 * new view tree that render swaps into the single overlay window held in view; a screen receiver
 * hides that window on screen off and shows it again after unlock.
 */
package com.nornelio.nornelio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.SpannableString
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.graphics.ColorUtils

import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * Each screen is rebuilt from scratch on every change rather than updated in place, so state that
 * must survive a rebuild lives in fields such as expanded.
 */
class HabitReviewOverlayService : Service() {
    /**
     * The root of the overlay window now attached, or null when none is shown; onStartCommand uses
     * it to ignore repeat starts, and render uses it to remove the old window first.
     */
    private var view: View? = null
    /**
     * Kept only so that stopCues can cancel vibration started by playCues.
     */
    private var vibrator: Vibrator? = null
    private var ringtone: Ringtone? = null
    /**
     * Assigned in show before any screen is built, so every builder method depends on show having
     * run first.
     */
    private lateinit var state: HabitReviewState
    /**
     * The "dark" or "light" sub-object of the appearance JSON; every color and size accessor reads
     * from it on each call.
     */
    private lateinit var theme: JSONObject
    /**
     * Whether the review list shows all pending habits or only the first four; it survives
     * rebuilds because showReview reads it each time.
     */
    private var expanded = false
    /**
     * On screen off, hides the overlay and silences cues without destroying the service. On
     * USER_PRESENT, which fires after unlock, it restores the overlay only when the scheduler
     * still allows display.
     */
    private val screenState = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_OFF) {
                view?.visibility = View.INVISIBLE; stopCues()
            } else if (intent.action == Intent.ACTION_USER_PRESENT &&
                HabitReviewScheduler.canDisplay(context)
            ) view?.visibility = View.VISIBLE
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * Promotes the service to the foreground and registers the screen receiver before any start
     * command arrives.
     */
    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL,
            "打卡复盘显示状态",
            NotificationManager.IMPORTANCE_LOW
        )
        // Sound and vibration are turned off on the channel, so the status notification stays
        // silent; audible cues come only from playCues.
        channel.setSound(null, null); channel.enableVibration(false)
        manager.createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_reminder)
            .setContentTitle("打卡复盘提醒正在显示")
            .setContentText("可去打卡、稍后提醒或关闭本次提醒")
            .setSilent(true).setOngoing(true).build()
        // startForeground is called in onCreate so the service is in the foreground before
        // onStartCommand can decide to stop.
        startForeground(1947300031, notification)
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        // From API 33 the registerReceiver overload takes an export flag; RECEIVER_NOT_EXPORTED is
        // passed there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenState, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(screenState, filter)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only one overlay is shown at a time; a new start while a window is attached changes
        // nothing.
        if (view != null) return START_NOT_STICKY
        try {
            val prefs = getSharedPreferences("nornelio_habit_review_runtime", MODE_PRIVATE)
            // A missing preference yields an empty JSON object, whose enabled flag reads false, so
            // the check below stops the service.
            val appearance = JSONObject(prefs.getString("appearance", "{}")!!)
            val current = HabitReviewScheduler.readState(this)
            val now = java.time.LocalTime.now()
            // Minutes since midnight, e.g. 21:30 gives 21 * 60 + 30 = 1290, which is the value
            // passed to reviewQuietAt.
            val minuteOfDay = now.hour * 60 + now.minute
            // Any of these conditions ends the service at once: display disabled, no state,
            // nothing pending, a quiet minute, or the scheduler refusing display.
            if (!appearance.optBoolean("enabled") ||
                current == null || current.pending.isEmpty() ||
                reviewQuietAt(current.config, minuteOfDay) ||
                !HabitReviewScheduler.canDisplay(this)
            ) {
                stopSelf(); return START_NOT_STICKY
            }
            show(current, appearance)
            playCues(current.config)
        } catch (cause: Exception) {
            // Parsing or theme errors, such as a missing dark or light object, end up here; the
            // service stops instead of crashing.
            Log.w("HabitReview", "Unable to show review", cause); stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun show(current: HabitReviewState, appearance: JSONObject) {
        state = current
        val mode = appearance.optString("themeMode")
        // A themeMode of "dark" or "light" forces that palette. Any other value, including a
        // missing key, follows the system night-mode flag.
        val dark = mode == "dark" || (
            mode != "light" &&
                resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                Configuration.UI_MODE_NIGHT_YES
            )
        // getJSONObject throws if the chosen palette is absent, which the caller's catch turns
        // into stopSelf.
        theme = appearance.getJSONObject(if (dark) "dark" else "light")
        showReview()
    }

    /**
     * Colors are read as longs and truncated to Int, so an ARGB value stored as an unsigned number
     * such as 4281558476 becomes the signed 32-bit color.
     */
    private val primary get() = theme.getLong("primary").toInt()
    private val surface get() = theme.getLong("surface").toInt()
    private val secondary get() = theme.getLong("secondary").toInt()
    private val bodySize get() = theme.optDouble("bodySize", 16.0).toFloat()
    private val summarySize get() = theme.optDouble("summarySize", 14.0).toFloat()
    private val detailSize get() = theme.optDouble("detailSize", 12.0).toFloat()
    private val actionSize get() = theme.optDouble("actionSize", 15.0).toFloat()

    /**
     * Builds a text view in the body or muted color at the given size in sp.
     */
    private fun text(value: String, size: Float = bodySize, muted: Boolean = false) =
        TextView(this).apply {
            text = value; textSize = size
            setTextColor(if (muted) secondary else theme.getLong("onSurface").toInt())
            includeFontPadding = false; setLineSpacing(0f, 1.4f)
            // The minimum height matches one line at 1.4 spacing. For example, 16sp at a scaled
            // density of 3 gives 48 * 1.4 = 67.2, rounded to 67 px.
            minimumHeight = (sp(size) * 1.4f).roundToInt(); gravity = Gravity.CENTER_VERTICAL
        }

    /**
     * Builds a borderless button with at least a 48dp touch target. filled paints it in the
     * primary color, soft tints the surface slightly toward primary, and neither leaves it
     * transparent.
     */
    private fun action(label: String, filled: Boolean = false, soft: Boolean = false, click: () -> Unit) =
        Button(this).apply {
            text = label; textSize = actionSize; isAllCaps = false; includeFontPadding = false
            setTypeface(typeface, Typeface.NORMAL)
            minHeight = dp(48); minimumHeight = dp(48); minimumWidth = dp(48)
            stateListAnimator = null; elevation = 0f
            setTextColor(if (filled) theme.getLong("onPrimary").toInt() else primary)
            // The ripple keeps primary's RGB but fixes the alpha at 0x22; for example, 0xFF3366CC
            // becomes 0x223366CC.
            background = RippleDrawable(
                ColorStateList.valueOf((primary and 0x00FFFFFF) or 0x22000000),
                GradientDrawable().apply {
                    setColor(if (filled) primary else if (soft) ColorUtils.blendARGB(surface, primary, 0.08f) else Color.TRANSPARENT)
                    cornerRadius = dp(13).toFloat()
                },
                null
            )
            setPadding(dp(16), dp(12), dp(16), dp(12))
            setOnClickListener { click() }
        }

    /**
     * Builds the rounded surface card that every screen's content sits in; clipToOutline keeps
     * children inside the 24dp corners.
     */
    private fun panel() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply { setColor(surface); cornerRadius = dp(24).toFloat() }
        clipToOutline = true
    }

    /**
     * Icons are marked unimportant for accessibility, so screen readers skip them and read only
     * the neighboring text.
     */
    private fun icon(symbol: ReminderOutlineIcons.Symbol, size: Int) =
        ImageView(this).apply {
            setImageDrawable(
                ReminderOutlineIcons.drawable(symbol, secondary)
            )
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
        }

    /**
     * With back set, the header shows a back button and a centered sheet title; otherwise it shows
     * a small label and a close button at the end. click runs when that button is pressed.
     */
    private fun header(back: Boolean = false, click: () -> Unit) =
        LinearLayout(this).apply {
            // The start padding is narrower with a back button because the 48dp button already
            // carries its own 15dp inner padding.
            setPadding(dp(if (back) 12 else 20), dp(10), dp(8), 0)
            gravity = Gravity.CENTER_VERTICAL
            val close = ImageButton(this@HabitReviewOverlayService).apply {
                setImageDrawable(
                    ReminderOutlineIcons.drawable(
                        if (back) ReminderOutlineIcons.Symbol.BACK else ReminderOutlineIcons.Symbol.CLOSE,
                        secondary
                    )
                )
                setPadding(dp(15), dp(15), dp(15), dp(15))
                background = RippleDrawable(
                    ColorStateList.valueOf(
                        ColorUtils.setAlphaComponent(
                            primary,
                            32
                        )
                    ),
                    null,
                    GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(24).toFloat() }
                )
                // The tags name the buttons so they can be found in the view tree.
                contentDescription = if (back) "返回打卡提醒" else "关闭本次提醒"
                tag = if (back) "habit-review-back" else "habit-review-close"
                setOnClickListener { click() }
            }
            if (back) {
                addView(close, LinearLayout.LayoutParams(dp(48), dp(48)))
                // The 48dp right margin on the weighted title mirrors the 48dp back button on the
                // left, so the text sits centered across the panel.
                addView(
                    text("稍后提醒", theme.optDouble("sheetTitleSize", 20.0).toFloat()).apply {
                        gravity = Gravity.CENTER; setTypeface(
                            typeface,
                            Typeface.BOLD
                        );
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) isAccessibilityHeading = true
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        .apply { rightMargin = dp(48) }
                )
            } else {
                addView(
                    LinearLayout(this@HabitReviewOverlayService).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        addView(icon(ReminderOutlineIcons.Symbol.LEAF, 16))
                        addView(
                            text("今日打卡", detailSize, true),
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            ).apply { leftMargin = dp(6) })
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(close, LinearLayout.LayoutParams(dp(48), dp(48)))
            }
        }

    /**
     * Builds the main review screen and replaces whatever window is showing. It is re-run whenever
     * expanded toggles or the user returns from the snooze sheet.
     */
    private fun showReview() {
        val content = panel().apply { tag = "habit-review-content" }
        // Closing the header ends the service, and onDestroy removes the window.
        content.addView(header { stopSelf() })
        val pendingText = "${state.pending.size} 项打卡未完成"
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(4), dp(20), 0)
            addView(text("今日打卡复盘", theme.optDouble("titleSize", 24.0).toFloat()).apply {
                tag = "habit-review-title"; setTypeface(typeface, Typeface.BOLD)
                val titleWidth = paint.measureText(this@apply.text.toString())
                // The title must fit the panel width minus the 20dp padding on each side of the
                // body; it is measured with the bold typeface and title size already applied.
                val available = panelWidth(state.config.optBoolean("fullScreen")) - dp(40)
                // If the single-line title is too wide, it is split across two lines.
                if (titleWidth > available) this@apply.text = "今日打卡\n复盘"
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) isAccessibilityHeading = true
            })
            addView(
                text(pendingText, summarySize, true).apply {
                    // The row height is based on countSize rather than summarySize, so the
                    // enlarged number is not clipped.
                    minimumHeight = (sp(theme.optDouble("countSize", 25.0).toFloat()) * 1.5f).roundToInt()
                    text = SpannableString(pendingText).apply {
                        // Only the leading count digits get the enlarged, colored, bold spans;
                        // with 12 pending, the spans cover characters 0 to 2.
                        val digits = state.pending.size.toString().length
                        // RelativeSizeSpan scales from the view's summarySize. With defaults, 25 /
                        // 14 ≈ 1.79 makes the digits render at 25sp.
                        val multiplier = theme.optDouble("countSize", 25.0).toFloat() / summarySize
                        setSpan(RelativeSizeSpan(multiplier), 0, digits, 0)
                        setSpan(ForegroundColorSpan(primary), 0, digits, 0)
                        setSpan(StyleSpan(Typeface.BOLD), 0, digits, 0)
                    }
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                    .apply { topMargin = dp(6); bottomMargin = dp(14) }
            )
            // When collapsed, only the first four habits are listed; with 7 pending, 4 rows show
            // and the toggle offers the other 3.
            val visibleItems = if (expanded) state.pending else state.pending.take(4)
            visibleItems.forEach { habit ->
                addView(
                    LinearLayout(this@HabitReviewOverlayService).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        minimumHeight = dp(48)
                        setPadding(0, dp(10), 0, dp(10))
                        addView(
                            icon(ReminderOutlineIcons.forHabit(habit.iconName), 19)
                                .apply { setPadding(dp(2), dp(2), dp(2), dp(2)) },
                            LinearLayout.LayoutParams(dp(23), dp(23))
                        )
                        addView(
                            text(habit.name),
                            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                                .apply { leftMargin = dp(12) }
                        )
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
                // A 1dp divider follows every row, colored outlineVariant if present and secondary
                // otherwise.
                addView(
                    View(this@HabitReviewOverlayService).apply {
                        setBackgroundColor(theme.optLong("outlineVariant", secondary.toLong()).toInt())
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(1)
                    )
                )
            }
            // The expand toggle exists only when there are more than four habits.
            if (state.pending.size > 4) {
                val remainingLabel =
                    if (expanded) "收起清单" else "查看其余 ${state.pending.size - 4} 项"
                addView(
                    action(remainingLabel) {
                        // Flipping expanded and calling showReview rebuilds the whole panel, and
                        // render replaces the old window.
                        expanded = !expanded; showReview()
                    }.apply {
                        tag = "habit-review-expand"; textSize = detailSize; setTextColor(secondary)
                        val chevron = ReminderOutlineIcons.drawable(
                            if (expanded) ReminderOutlineIcons.Symbol.UP else ReminderOutlineIcons.Symbol.DOWN,
                            secondary
                        ).apply { setBounds(0, 0, dp(14), dp(14)) }
                        // U+FFFC is a placeholder character; the ImageSpan on the last character
                        // draws the 14dp chevron in its place after two spaces.
                        text = SpannableString("${this@apply.text}  \uFFFC").apply {
                            setSpan(
                                ImageSpan(chevron, ImageSpan.ALIGN_BASELINE),
                                length - 1,
                                length,
                                0
                            )
                        }
                        // The content description repeats the plain label, so screen readers do
                        // not announce the placeholder character.
                        contentDescription = if (expanded) "收起清单" else "查看其余 ${state.pending.size - 4} 项"
                    }
                )
            }
        }
        val scroll = ScrollView(this).apply { tag = "habit-review-list"; addView(body) }
        content.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Cues stop before the snooze sheet opens, so sound and vibration do not keep going while
        // the user chooses.
        val snooze = action("稍后提醒", soft = true) {
            stopCues(); showSnooze()
        }
        val board = action("去打卡", filled = true) {
            // Falls back to an explicit MainActivity intent if the package has no launch intent.
            val intent = packageManager.getLaunchIntentForPackage(packageName)
                ?: Intent(this, MainActivity::class.java)
            // NEW_TASK is needed to start an activity from a service context. The homeWidgetKind
            // extra is passed to the launched activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("homeWidgetKind", "habit_wide")
            // The overlay closes even if the activity fails to start.
            runCatching { startActivity(intent) }; stopSelf()
        }
        // Approximate row width for the buttons, e.g. 1014 px − dp(50) = 876 px at density 2.75.
        // The label limits are then 876 / 2.1 ≈ 417 px for snooze and 876 × 1.1 / 2.1 ≈ 459 px for
        // the other button.
        val actionWidth = panelWidth(state.config.optBoolean("fullScreen")) - dp(50)
        // Stack the buttons vertically when either label does not fit its share of the row
        val stackActions = listOf(snooze to 1f, board to 1.1f).any { (button, weight) ->
            button.paint.measureText(button.text.toString()) + button.compoundPaddingLeft + button.compoundPaddingRight >
                actionWidth * weight / 2.1f
        }
        content.addView(
            LinearLayout(this).apply {
                // Side by side, the buttons share the row in weights 1 and 1.1, which the fit test
                // above mirrors; when stacked, each spans the full width.
                orientation = if (stackActions) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
                setPadding(dp(20), dp(14), dp(20), dp(20)); tag = "habit-review-actions"
                addView(
                    snooze,
                    if (stackActions) LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) else
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(
                    board,
                    (if (stackActions) LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) else
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.1f))
                        .apply {
                            if (stackActions) topMargin = dp(10) else leftMargin = dp(10)
                        }
                )
            })
        // The review screen follows the config's fullScreen flag, while the snooze screens always
        // render as a card.
        render(content, state.config.optBoolean("fullScreen"))
    }

    /**
     * Safe to call repeatedly or before any cue has started, because both fields are nullable.
     */
    private fun stopCues() {
        ringtone?.stop(); vibrator?.cancel()
    }

    /**
     * Builds the snooze sheet. Back returns to the review screen, choice code 7 opens the custom
     * time picker, and any other code is turned into a time by ReminderPopupActivity.snoozeTime
     * and then postponed.
     */
    private fun showSnooze() {
        val content = panel().apply { tag = "habit-review-snooze" }
        content.addView(header(back = true) { showReview() })
        content.addView(
            text("今天还有 ${state.pending.size} 项打卡未完成", detailSize, true).apply {
                gravity = Gravity.CENTER; setPadding(dp(20), dp(5), dp(20), dp(14))
            }
        )
        content.addView(
            ScrollView(this).apply {
                addView(
                    ReminderSnoozeViews.choices(this@HabitReviewOverlayService, theme, true) { code ->
                        if (code == 7) showCustomTime() else postpone(ReminderPopupActivity.snoozeTime(code))
                    }
                )
                setPadding(dp(12), 0, dp(12), dp(20))
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        // Always rendered as a card, regardless of the review's fullScreen setting.
        render(content, false)
    }

    private fun showCustomTime() {
        // The picker's starting time is the one ReminderPopupActivity.snoozeTime returns for code
        // 6.
        val current = ReminderPopupActivity.snoozeTime(6)
        // showSnooze is passed as a callback to the picker, and the final lambda postpones to the
        // picked time.
        render(
            ReminderSnoozeViews.customPicker(this, current, theme,
                {}, ::showSnooze) { at -> postpone(at) },
            fullScreen = false
        )
    }

    /**
     * The scheduler decides whether the time is acceptable. On success a short toast confirms it
     * and the service stops; on failure the overlay stays so the user can choose again.
     */
    private fun postpone(at: Long) {
        if (HabitReviewScheduler.snooze(this, at)) {
            Toast.makeText(this, "已稍后提醒至 ${DateFormat.format("M月d日 HH:mm", at)}", Toast.LENGTH_SHORT)
                .show()
            stopSelf()
        } else {
            Toast.makeText(this, "未能设置提醒，请选择未来且不在免打扰时段的时间", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Full-screen uses the whole display width. Otherwise the width is the smaller of 400dp and
     * the screen minus 24dp, but never below 1 px. For example, 1080 px at density 2.75 gives
     * min(1100, 1014) = 1014.
     */
    private fun panelWidth(full: Boolean): Int {
        val screen = resources.displayMetrics.widthPixels
        return if (full) screen else minOf(dp(400), (screen - dp(24)).coerceAtLeast(1))
    }

    /**
     * Measures the content, then swaps it in as the only overlay window, replacing any previous
     * one.
     */
    private fun render(content: View, fullScreen: Boolean) {
        val metrics = resources.displayMetrics
        val width = panelWidth(fullScreen)
        // Card height is capped at 88% of the screen, e.g. 2400 px gives 2112.
        val maxHeight = (metrics.heightPixels * 0.88).roundToInt()
        // The width is exact. A card's height is at most the cap, so its measured height becomes
        // the window height; full-screen uses the exact screen height.
        content.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(
                if (fullScreen) metrics.heightPixels else maxHeight,
                if (fullScreen) View.MeasureSpec.EXACTLY else View.MeasureSpec.AT_MOST
            )
        )
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, while DIM_BEHIND darkens it
        // by 35%. Before API 26 the older phone window type is used.
        val params = WindowManager.LayoutParams(
            width,
            if (fullScreen) WindowManager.LayoutParams.MATCH_PARENT else
                content.measuredHeight.coerceAtMost(maxHeight),
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else
                @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_DIM_BEHIND,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.CENTER; dimAmount = 0.35f }
        val manager = getSystemService(WindowManager::class.java)
        // Removing the old view before adding the new one ensures only one overlay window exists,
        // and view always points at the attached root.
        view?.let { manager.removeView(it) }; manager.addView(content, params); view = content
    }

    /**
     * Plays cues only when no do-not-disturb filter is active and the ringer is not silent. Sound
     * needs the normal ringer mode, so in vibrate mode only vibration can play.
     */
    private fun playCues(config: JSONObject) {
        val audio = getSystemService(AudioManager::class.java)
        val notificationManager = getSystemService(NotificationManager::class.java)
        if (notificationManager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL ||
            audio.ringerMode == AudioManager.RINGER_MODE_SILENT
        ) return
        // The ringtone is kept in a field so stopCues and the screen-off receiver can stop it.
        if (config.optBoolean("sound") && audio.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            ringtone =
                RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            ringtone?.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
            ringtone?.play()
        }
        // A single 300 ms vibration; before API 26 the deprecated duration overload is used.
        if (config.optBoolean("vibration")) {
            vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) vibrator?.vibrate(
                VibrationEffect.createOneShot(
                    300,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
            else @Suppress("DEPRECATION") vibrator?.vibrate(300)
        }
    }

    /**
     * Cleanup runs in this order: stop cues, unregister the receiver, remove the window, clear
     * view, then drop the foreground notification.
     */
    override fun onDestroy() {
        // runCatching keeps teardown going if the receiver is not registered or the window is
        // already gone.
        stopCues(); runCatching { unregisterReceiver(screenState) }; view?.let { runCatching { getSystemService(WindowManager::class.java).removeView(it) } }
        view = null; stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy()
    }

    /**
     * Converts dp to whole pixels by rounding; for example, 13dp at density 2.75 is 35.75, which
     * rounds to 36.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()
    private fun sp(value: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics)

    companion object {
        // ID of the notification channel created in onCreate.
        private const val CHANNEL = "nornelio_habit_review_display_v1"
    }
}
