/*
 * Shows a floating sheet saying a captured payment was already recorded, with a close button and
 * an option to record it anyway. AutomaticLedgerPromptWindow.show is given a builder lambda and
 * the isCurrent check. The lambda builds the views inside an AutomaticLedgerSheetHost and returns
 * them with their window params as an AutomaticLedgerPromptContent. Choosing to record anyway
 * enqueues a forced PaymentEventQueue entry from the captured fields and dismisses the sheet. If
 * that event awaits annotation, it then opens the annotation prompt.
 */
package com.nornelio.nornelio

import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout

internal object AutomaticLedgerDuplicatePrompt {
    /**
     * Besides isCurrent, every argument describes the captured transaction and is passed to the
     * enqueue call. amount is also displayed with a ¥ prefix.
     */
    fun show(
        service: PaymentAccessibilityService,
        provider: String,
        kind: String,
        flow: String,
        amount: String,
        merchant: String?,
        rawText: String,
        pageSession: String,
        capturedAt: Long,
        isCurrent: () -> Boolean = { true },
    ) {
        // The error callback only logs a warning under the NornelioAutoLedger tag.
        AutomaticLedgerPromptWindow.show(
            service,
            AutomaticLedgerPromptKind.duplicate,
            { error -> Log.w("NornelioAutoLedger", "Unable to show duplicate prompt", error) },
            isCurrent,
        ) {
            val ui = AutomaticLedgerPromptUi(service)
            val host = AutomaticLedgerSheetHost(service, ui)
            val root = LinearLayout(service).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(ui.dp(16), ui.dp(10), ui.dp(12), ui.dp(10))
                ui.surface(this, true)
            }
            val body = LinearLayout(service).apply { gravity = Gravity.CENTER_VERTICAL }
            // The decorative badge is 18dp square with an 8dp gap before the text column.
            val status = ui.text("✓", 13f, ui.blue, true).apply {
                gravity = Gravity.CENTER
                background = ui.background(ui.selection, 9)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            body.addView(status, LinearLayout.LayoutParams(ui.dp(18), ui.dp(18)).apply {
                rightMargin = ui.dp(8)
            })
            val textBlock = LinearLayout(service).apply { orientation = LinearLayout.VERTICAL }
            textBlock.addView(
                ui.text("该记录已存在", 14f, bold = true),
            )
            // Above font scale 1.3 the amount drops below the title so the title keeps the row
            // width. Otherwise the branch below places it to the right. Exactly one branch runs.
            if (ui.fontScale > 1.3f) {
                textBlock.addView(
                    ui.text("¥$amount", 16f, ui.blue, true),
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply { topMargin = ui.dp(8) },
                )
            }
            // Zero width with weight 1 lets the text column take whatever width the inline amount
            // and the 48dp close button leave.
            body.addView(textBlock, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (ui.fontScale <= 1.3f) {
                body.addView(ui.text("¥$amount", 16f, ui.blue, true))
            }
            // Closing only dismisses the host; nothing is queued.
            body.addView(ui.button("×") { AutomaticLedgerPromptWindow.dismiss(host) }.apply {
                contentDescription = "关闭重复记账提醒"
                background = ui.feedback(ui.notice, 12)
            }, LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)))
            root.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            val footer = LinearLayout(service).apply {
                gravity = Gravity.CENTER_VERTICAL
                // The 26dp left padding equals the 18dp badge plus its 8dp margin, so the footer
                // text lines up under the title.
                setPadding(ui.dp(26), 0, 0, 0)
            }
            footer.addView(
                ui.text("不会重复记账", 12f, ui.secondary),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
            footer.addView(
                ui.button("仍要记") {
                    // The user overrides the duplicate match here, so the entry is queued with
                    // force = true and manual-confirmation labels.
                    val result = PaymentEventQueue.enqueue(
                        service,
                        provider,
                        amount,
                        merchant,
                        kind,
                        flow,
                        "screen",
                        "重复账单人工确认",
                        "交易详情金额",
                        "用户选择仍然记账",
                        rawText,
                        pageSession,
                        capturedAt = capturedAt,
                        force = true,
                    )
                    AutomaticLedgerPromptWindow.dismiss(host)
                    // result.event may be null. The annotation prompt opens only when the event
                    // exists and its awaitingAnnotation flag is true, and this check runs after
                    // the sheet is dismissed.
                    if (result.event?.optBoolean("awaitingAnnotation", false) == true) {
                        AutomaticLedgerAnnotationPrompt.showEvent(service, result.event)
                    }
                }.apply {
                    textSize = 12f
                    setTextColor(ui.blue)
                    background = ui.feedback(ui.notice, 10)
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = ui.dp(8) },
            )
            root.addView(footer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(4) })
            host.addView(root)
            val params = ui.sheetParams()
            // FLAG_NOT_FOCUSABLE leaves key input with whatever window is underneath.
            // FLAG_WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE for touches beyond the sheet.
            params.flags = params.flags or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            AutomaticLedgerPromptContent(host, params)
        }
    }
}
