/*
 * Lays out a label and a value side by side, and switches to a stacked layout with full-width
 * label and value whenever the row is too narrow. The choice is made afresh on every measure pass,
 * before the normal LinearLayout measurement runs.
 */
package com.nornelio.nornelio

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

internal class AutomaticLedgerPromptField(
    context: Context,
    val label: TextView,
    val value: View,
    private val ui: AutomaticLedgerPromptUi
) : LinearLayout(context) {

    init {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = ui.fieldHeight()
        addView(label)
        addView(value)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val labelWidth = label.paint.measureText(label.text.toString()).toInt() + ui.dp(2)
        // Stacks when the width cannot hold the measured label, a 12dp gap and ui.textHeight(100);
        // for example, 300px available against 320px needed stacks.
        val stacked = availableWidth < labelWidth + ui.dp(12) + ui.textHeight(100)
        val targetOrientation = if (stacked) VERTICAL else HORIZONTAL
        orientation = targetOrientation
        val targetLabelWidth = if (stacked) ViewGroup.LayoutParams.MATCH_PARENT else labelWidth
        // Params are replaced only when they change, since assigning layoutParams requests another
        // layout and would otherwise repeat it on every pass.
        if (label.layoutParams.width != targetLabelWidth)
            label.layoutParams = LayoutParams(targetLabelWidth, ViewGroup.LayoutParams.WRAP_CONTENT)

        val valueWidth = if (stacked) ViewGroup.LayoutParams.MATCH_PARENT else 0
        val weight = if (stacked) 0f else 1f
        val leftMargin = if (stacked) 0 else ui.dp(12)
        val params = value.layoutParams as LayoutParams
        if (params.width != valueWidth || params.weight != weight || params.leftMargin != leftMargin) {
            value.layoutParams = LayoutParams(valueWidth, ViewGroup.LayoutParams.WRAP_CONTENT, weight).also { next ->
                next.leftMargin = leftMargin
            }
        }
        // Stacked rows gain 6dp of top padding, which is removed again when the row widens.
        setPadding(0, if (stacked) ui.dp(6) else 0, 0, 0)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
