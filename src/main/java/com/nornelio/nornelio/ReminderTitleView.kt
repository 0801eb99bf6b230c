package com.nornelio.nornelio

import android.content.Context
import android.view.Gravity
import android.widget.TextView

/** Centers a single-line title and aligns wrapped titles to the top start. */
internal class ReminderTitleView(context: Context) : TextView(context) {
  /**
   * Line count is known only after measuring. A second pass runs only when the gravity changes, so
   * there are at most two.
   */
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    val preferred = if (lineCount > 1) Gravity.START or Gravity.TOP else Gravity.CENTER
    if (gravity != preferred) {
      gravity = preferred
      super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
  }
}
