package com.nornelio.nornelio

import android.view.View
import android.view.WindowManager

/** A prompt view together with the window parameters used to attach it. */
internal data class AutomaticLedgerPromptContent(
    val view: View,
    val params: WindowManager.LayoutParams
)
