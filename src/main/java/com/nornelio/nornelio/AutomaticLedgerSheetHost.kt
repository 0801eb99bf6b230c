/*
 * A padded FrameLayout that limits its height to 84% of the screen height and reports the height
 * left inside the padding through onAvailableHeight on each measure.
 */
package com.nornelio.nornelio

import android.content.Context
import android.widget.FrameLayout

internal class AutomaticLedgerSheetHost(
    context: Context,
    private val ui: AutomaticLedgerPromptUi,
) : FrameLayout(context) {
    var onAvailableHeight: ((Int) -> Unit)? = null

    init {
        setPadding(ui.dp(8), ui.dp(12), ui.dp(8), ui.dp(8))
        clipToPadding = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val fullHeight = ui.dp(resources.configuration.screenHeightDp)
        // An UNSPECIFIED parent gets the full height. For example, with fullHeight 2000 the cap is
        // 1680, so a parent offering 1900 is measured as AT_MOST 1680.
        val requested = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.UNSPECIFIED -> fullHeight
            else -> MeasureSpec.getSize(heightMeasureSpec)
        }.coerceAtMost((fullHeight * 0.84f).toInt())
        onAvailableHeight?.invoke(requested - paddingTop - paddingBottom)
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(requested, MeasureSpec.AT_MOST),
        )
    }
}
