/*
 * Runs a reminder popup. Pending reminders wait in an ordered queue keyed by schedule id, and the
 * first entry is the one on screen. Each call to show() prunes the queue, builds a new view tree
 * and passes it to render, or calls close when nothing is left. Button handlers change the queue
 * or the flags snoozeExpanded and customTimeMillis, then call show() again. A set custom time
 * shows the picker. Otherwise the popup shows the snooze choices, a grouped list when several
 * reminders share the head's minute, or a single reminder. Colors and text sizes come from a
 * per-theme JSON palette.
 */
package com.nornelio.nornelio

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationManagerCompat

import org.json.JSONObject

/** State and rendering for the reminder popup. */
internal class ReminderPopupContent(
  private val context: Context,
  private val render: (View) -> Unit,
  private val close: () -> Unit,
) {
  /**
   * Insertion order decides what is shown: the first value is the head. Putting a key that is
   * already present replaces its value but keeps its position.
   */
  val pending = linkedMapOf<String, PersistedReminder>()

  /**
   * Last head that was shown. When the head changes, show() and focus() reset the snooze state.
   */
  private var currentId: String? = null
  /**
   * Never cleared here, so grouping stays in effect for that minute. If two reminders share minute
   * M and one is completed, the survivor still gets the grouped list, now titled "1 项待办提醒".
   */
  private var groupedMinute: Long? = null
  /**
   * When non-null, show() renders only the custom time picker, seeded with this value. dispose()
   * clears it.
   */
  var customTimeMillis: Long? = null
  var snoozeExpanded = false

  /**
   * Only reminders the scheduler still holds are queued. A repeated schedule id overwrites the
   * earlier entry.
   */
  fun enqueue(reminder: PersistedReminder) {
    if (ReminderAlarmScheduler.contains(context, reminder.scheduleId)) {
      pending[reminder.scheduleId] = reminder
    }
  }

  /**
   * Moves an already queued reminder to the head by rebuilding the map. An unknown id returns
   * without any change.
   */
  fun focus(scheduleId: String) {
    val reminder = pending.remove(scheduleId) ?: return
    // The copy is needed because clear() below would otherwise empty the entries that get re-added
    // after the head.
    val remaining = pending.toMap()
    pending.clear()
    pending[scheduleId] = reminder
    pending.putAll(remaining)
    // Focusing a different reminder leaves any open snooze screen or custom picker.
    if (currentId != scheduleId) {
      snoozeExpanded = false
      dispose()
    }
    currentId = scheduleId
  }

  /**
   * One record can own several schedule ids, so every entry for it is removed. The custom time is
   * dropped only if the head belongs to that record.
   */
  fun dismissRecord(recordId: String) {
    val focused = pending.values.firstOrNull()
    if (focused?.recordId == recordId) dispose()
    pending.entries.removeAll { it.value.recordId == recordId }
    show()
  }

  /**
   * Resets only the custom picker. snoozeExpanded is left as it is, so the next show() returns to
   * the snooze choices.
   */
  fun dispose() {
    customTimeMillis = null
  }

  fun show() {
    // Drops entries whose alarms were removed elsewhere since they were queued.
    pending.entries.removeAll { !ReminderAlarmScheduler.contains(context, it.key) }
    val reminder = pending.values.firstOrNull()
    if (reminder == null) {
      close()
      return
    }
    // A null currentId means this is the first render, so there is no state to reset.
    if (currentId != null && currentId != reminder.scheduleId) {
      snoozeExpanded = false
      dispose()
    }
    currentId = reminder.scheduleId
    // Includes the head itself, so a size above 1 means at least one other reminder shares its
    // minute.
    val occurrences = pending.values.filter { it.reminderMinute == reminder.reminderMinute }
    if (occurrences.size > 1) groupedMinute = reminder.reminderMinute
    val grouped = groupedMinute == reminder.reminderMinute
    val data = palette(context)
    // Palette colors are stored as longs and truncated to ARGB ints. The default 0xFFFFFFFF
    // becomes -1, which is opaque white.
    val surface = data.optLong("surface", 0xFFFFFFFF).toInt()
    val onSurface = data.optLong("onSurface", 0xFF000000).toInt()
    // Missing secondary and primary colors fall back to the text color.
    val secondary = data.optLong("secondary", onSurface.toLong()).toInt()
    val primary = data.optLong("primary", onSurface.toLong()).toInt()
    val bodySize = data.optDouble("bodySize", 16.0).toFloat()
    val customTime = customTimeMillis
    if (customTime != null) {
      // Picker callbacks, in order: store the new time, cancel (back to the snooze choices),
      // confirm (postpone to the chosen time).
      render(ReminderSnoozeViews.customPicker(context, customTime, data, { customTimeMillis = it }, { dispose(); show() }) { postpone(reminder, it) })
      return
    }
    val root = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(8), dp(4), dp(8), dp(8))
      background = GradientDrawable().apply {
        setColor(surface)
        cornerRadius = dp(16).toFloat()
      }
    }
    if (snoozeExpanded) root.addView(
      FrameLayout(context).apply {
        // Grows with the font scale but never drops below 52dp. For example, 1.3 × 52 = 67.6,
        // which truncates to dp(67).
        minimumHeight = dp((52 * context.resources.configuration.fontScale.coerceAtLeast(1f)).toInt())
        addView(labelView("稍后提醒", data.optDouble("titleSize", 22.0).toFloat(), onSurface).apply {
          setTypeface(typeface, Typeface.BOLD)
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
          // The 48dp side margins keep the centered title clear of the 48dp back button placed at
          // the start.
          leftMargin = dp(48)
          rightMargin = dp(48)
        })
        addView(actionButton(primary, "\ue917", bodySize, textColor = secondary) {
          snoozeExpanded = false
          show()
        }.apply {
          // Falls back to the default typeface when the icon font asset failed to load.
          typeface = icons ?: Typeface.DEFAULT
          setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
          contentDescription = "返回"
          tag = "reminder-back"
        }, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.START or Gravity.CENTER_VERTICAL))
      },
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
    )
    // Grouped screen: a title with the count, a scrollable list of every same-minute reminder with
    // its own buttons, and a dismiss-all button.
    if (!snoozeExpanded && grouped) {
      root.addView(
        labelView("${occurrences.size} 项待办提醒", data.optDouble("titleSize", 22.0).toFloat(), onSurface).apply {
          setTypeface(typeface, Typeface.BOLD)
          setPadding(dp(16), dp(16), dp(16), dp(8))
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
        },
      )
      root.addView(
        ScrollView(context).apply {
          tag = "reminder-task-scroll"
          addView(
            LinearLayout(context).apply {
              orientation = LinearLayout.VERTICAL
              occurrences.forEach { queued ->
                addView(labelView(queued.title, bodySize, onSurface).apply {
                  gravity = Gravity.START
                  setTypeface(typeface, Typeface.BOLD)
                  setPadding(dp(16), dp(16), dp(16), dp(4))
                  tag = "reminder-task-title"
                })
                if (queued.displayBody.isNotBlank()) {
                  addView(labelView(queued.displayBody, bodySize, secondary).apply {
                    gravity = Gravity.START
                    setPadding(dp(16), dp(4), dp(16), dp(4))
                  })
                }
                addView(
                  LinearLayout(context).apply {
                    // At font scale 1.5 or above the two buttons stack, so long labels are not
                    // squeezed.
                    orientation = if (context.resources.configuration.fontScale >= 1.5f) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
                    setPadding(dp(8), 0, dp(8), dp(8))
                    addRowAction(this, primary, bodySize, queued, "完成") {
                      complete(queued)
                    }
                    addRowAction(this, primary, bodySize, queued, "稍后提醒") {
                      // Moves this item to the head, so the snooze screen and postpone() act on it
                      // rather than on the first item.
                      focus(queued.scheduleId)
                      snoozeExpanded = true
                      show()
                    }
                  },
                )
              }
            },
          )
        },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
      )
      root.addView(
        actionButton(primary, "全部知道了", bodySize) {
          // Dismisses the popups and notifications without completing the reminders.
          // pending.remove only takes them out of this queue.
          ReminderAlarmScheduler.dismissPopups(context, occurrences.map { it.scheduleId }.toSet())
          occurrences.forEach { queued ->
            NotificationManagerCompat.from(context).cancel(queued.notificationId)
            pending.remove(queued.scheduleId)
          }
          show()
        },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
      )
    } else if (!snoozeExpanded) {
      root.addView(
        LinearLayout(context).apply {
          orientation = LinearLayout.VERTICAL
          addView(
            ReminderTitleView(context).apply {
              text = reminder.title
              // For example, body 16 and title 22 give max(28, 28) = 28, while body 20 gives
              // max(35, 28) = 35.
              textSize = maxOf(bodySize * 1.75f, data.optDouble("titleSize", 22.0).toFloat() + 6f)
              setTextColor(onSurface)
              tag = "reminder-task-title"
              setPadding(dp(16), dp(24), dp(16), dp(16))
              setTypeface(typeface, Typeface.BOLD)
              setLineSpacing(dp(3).toFloat(), 1f)
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
            },
          )
          // Counts every other queued reminder, not only those at the same minute.
          if (pending.size > 1) addView(labelView("还有 ${pending.size - 1} 项", bodySize, secondary))
          if (reminder.displayBody.isNotBlank()) addView(labelView(reminder.displayBody, bodySize, secondary).apply { setPadding(dp(16), 0, dp(16), dp(16)) })
        }.let { content ->
          ScrollView(context).apply { tag = "reminder-task-scroll"; addView(content) }
        },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
      )
      val vertical = context.resources.configuration.fontScale >= 1.5f
      root.addView(
        LinearLayout(context).apply {
          orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
          setPadding(dp(8), dp(8), dp(8), dp(4))
          addView(actionButton(primary, "完成", bodySize) {
            complete(reminder)
          }, actionLayoutParams(vertical))
          addView(actionButton(primary, "稍后提醒", bodySize) {
            snoozeExpanded = true
            show()
          }, actionLayoutParams(vertical))
        },
      )
    } else {
      root.addView(ReminderSnoozeViews.choices(context, data) { requested ->
        if (requested == 7) {
          customTimeMillis = ReminderPopupActivity.snoozeTime(requested)
          show()
        } else {
          postpone(reminder, ReminderPopupActivity.snoozeTime(requested))
        }
      }
      )
      root.addView(actionButton(primary, "修改日期", bodySize) {
        // Dismisses only this popup before the app opens the record for editing. The reminder then
        // leaves the queue and the next one is shown.
        ReminderAlarmScheduler.dismissPopup(context, reminder.scheduleId)
        context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("homeWidgetAction", "edit_reminder:${reminder.recordId}"))
        pending.remove(reminder.scheduleId)
        show()
      }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
    }
    // Only the snooze screen scrolls as a whole. The other screens scroll just their weighted
    // content area, so the buttons stay visible.
    val content = if (snoozeExpanded) {
      ScrollView(context).apply {
        isFillViewport = false
        addView(root)
      }
    } else {
      root
    }
    render(content)
  }

  /**
   * Loaded once, on first use. It is null if the asset cannot be opened.
   */
  private val icons by lazy { runCatching { Typeface.createFromAsset(context.assets, "flutter_assets/assets/fonts/NornelioIcons.ttf") }.getOrNull() }

  /**
   * Queues the completion for background work and cancels the record's alarms. It then removes
   * every queued schedule of that record.
   */
  private fun complete(reminder: PersistedReminder) {
    NornelioWidgetProvider.enqueueBackgroundAction(context, "complete_reminder:${reminder.recordId}:done")
    ReminderAlarmScheduler.cancel(context, reminder.recordId)
    pending.entries.removeAll { it.value.recordId == reminder.recordId }
    show()
  }

  private fun postpone(reminder: PersistedReminder, at: Long) {
    // If the scheduler refuses the time, a toast appears and the state stays unchanged, so the
    // current screen or picker is shown again.
    if (!ReminderAlarmScheduler.snooze(context, reminder, at)) {
      Toast.makeText(context, "未能设置稍后提醒，请选择未来时间", Toast.LENGTH_LONG).show()
      return
    }
    pending.remove(reminder.scheduleId)
    dispose()
    snoozeExpanded = false
    show()
  }

  /**
   * Truncates after scaling by density. For example, at density 2.75, dp(16) = 44.
   */
  private val dp = { value: Int -> (value * context.resources.displayMetrics.density).toInt() }

  private fun labelView(text: String, size: Float, color: Int) = TextView(context).apply {
    this.text = text
    textSize = size
    setTextColor(color)
    gravity = Gravity.CENTER
  }

  private fun actionButton(color: Int, text: String, size: Float, textColor: Int = color, onClick: () -> Unit): Button = Button(context).apply {
    this.text = text
    textSize = size
    setTextColor(textColor)
    isAllCaps = false
    minHeight = dp(48)
    minimumHeight = dp(48)
    stateListAnimator = null
    elevation = 0f
    setPadding(dp(8), dp(8), dp(8), dp(8))
    // Ripple color keeps the RGB of color with alpha 0x22, so 0xFF6750A4 becomes 0x226750A4. With
    // a null content layer the button stays transparent, and the white rounded mask only clips the
    // ripple to 8dp corners.
    background = RippleDrawable(ColorStateList.valueOf(color and 0x00FFFFFF or 0x22000000), null, GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(8).toFloat() })
    setOnClickListener { onClick() }
  }

  private fun addRowAction(
    container: LinearLayout,
    color: Int,
    size: Float,
    reminder: PersistedReminder,
    label: String,
    onClick: () -> Unit,
  ) {
    // Vertical rows give each button full width, while horizontal rows split the width equally by
    // weight. The title in the description tells apart identical labels in the list, and the tag
    // is unique per schedule and label.
    container.addView(
      actionButton(color, label, size, onClick = onClick).apply {
        contentDescription = "$label：${reminder.title}"
        tag = "${reminder.scheduleId}:$label"
      },
      if (container.orientation == LinearLayout.VERTICAL) LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) else LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
    )
  }

  companion object {
    /**
     * Any read or parse failure yields an empty object. A themeMode of "dark" or "light" overrides
     * the system night mode. A missing theme object returns an empty JSONObject, so every caller
     * default applies.
     */
    fun palette(context: Context): JSONObject {
      val appearance = runCatching {
        val prefs = context.getSharedPreferences("nornelio_habit_review_runtime", Context.MODE_PRIVATE)
        JSONObject(prefs.getString("appearance", "{}")!!)
      }.getOrElse { JSONObject() }
      val preferred = appearance.optString("themeMode")
      val dark = preferred == "dark" || (preferred != "light" && (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
      return appearance.optJSONObject(if (dark) "dark" else "light") ?: JSONObject()
    }
  }
}

/**
 * Full-width buttons when stacked, and equal-weight shares of the row otherwise.
 */
private fun actionLayoutParams(vertical: Boolean): LinearLayout.LayoutParams = if (vertical) {
  LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
} else {
  LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
}
