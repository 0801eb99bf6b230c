/*
 * Wraps any content view in a clickable frame that marks the chosen option with a check badge.
 * List rows get a bottom divider and a round badge that is always shown. Other cells get a small
 * corner check that appears only when selected. init leaves the badge hidden, so select() must run
 * before either state's styling shows.
 */
package com.nornelio.nornelio

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

class AutomaticLedgerChoiceCell(
    context: Context,
    val content: View,
    private val ui: AutomaticLedgerPromptUi,
    private val listRow: Boolean = false,
) : FrameLayout(context) {
    private val check = ui.text("✓", 11f, ui.blue, true)
    private val divider = if (listRow) ui.divider() else null

    init {
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        divider?.let {
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(1), Gravity.BOTTOM).apply {
                leftMargin = ui.dp(10)
                rightMargin = ui.dp(10)
            })
        }
        val size = ui.dp(if (listRow) 18 else 16)
        check.gravity = Gravity.CENTER
        // List rows put an 18dp badge at the end, centred vertically and 12dp from the right.
        // Other cells put a 16dp badge in the top-right corner, inset 3dp.
        addView(check, LayoutParams(size, size, Gravity.END or if (listRow) Gravity.CENTER_VERTICAL else Gravity.TOP).apply {
            topMargin = if (listRow) 0 else ui.dp(3)
            rightMargin = ui.dp(if (listRow) 12 else 3)
        })
        // The glyph is hidden from accessibility; select() carries the state through
        // content.isSelected instead.
        check.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        check.visibility = View.GONE
        isClickable = true
        isFocusable = true
    }

    fun select(selected: Boolean) {
        ui.styleChoice(this, selected)
        content.isSelected = selected
        if (listRow) {
            background = ui.feedback(
                if (selected) ui.selection else Color.TRANSPARENT,
                10,
                if (selected) ui.blue else Color.TRANSPARENT,
            )
            // A selected row drops its divider and shows a filled ✓ badge. An unselected row keeps
            // the divider and shows an empty badge whose third background argument is ui.border.
            divider?.visibility = if (selected) View.GONE else View.VISIBLE
            check.text = if (selected) "✓" else ""
            check.setTextColor(Color.WHITE)
            check.background = ui.background(
                if (selected) ui.action else Color.TRANSPARENT,
                9,
                if (selected) 0 else ui.border,
            )
        }
        // List rows always show the badge, even when it is empty. Other cells show it only while
        // selected.
        check.visibility = if (listRow || selected) View.VISIBLE else View.GONE
    }
}
