/*
 * Builds a floating review sheet, from the accessibility service, that lists recognised payment
 * orders so the user can tick, edit and then confirm or discard them together. show gives build to
 * AutomaticLedgerPromptWindow as a content factory; if the window cannot open, every unrecorded
 * order is handed to the app instead. build assembles the header, a scrolling list, totals and
 * buttons. A single refresh closure then redraws the rows and totals from the mutable selected,
 * recorded and event fields of the items, which the checkboxes and editor callbacks change.
 * Tapping a row hides the sheet host and adds an editor to the same root, and backToList reverses
 * this; confirm, discard and Back all end with finishOrderReview followed by dismiss.
 */
package com.nornelio.nornelio

import android.content.Context
import android.content.res.ColorStateList
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Batch confirmation for a list of recognised orders. Rows open the ordinary
 * editor in place.
 */
internal object AutomaticLedgerBatchPrompt {

    /**
     * An empty list returns before any window is requested. isCurrent is passed straight to the
     * window and defaults to a check that always passes.
     */
    fun show(
        service: PaymentAccessibilityService,
        items: List<AutomaticLedgerReviewItem>,
        isCurrent: () -> Boolean = { true }
    ) {
        if (items.isEmpty()) return
        AutomaticLedgerPromptWindow.show(
            service,
            AutomaticLedgerPromptKind.annotation,
            { error ->
                Log.w("NornelioAutoLedger", "Unable to show order review", error)
                // When the window fails, each order not yet recorded is deferred by its id so none
                // of them is dropped; recorded orders are left alone.
                items.filterNot { it.recorded }.forEach {
                    PaymentEventQueue.deferAnnotationToApp(service, it.event.optString("id"))
                }
            },
            isCurrent
        ) { build(service, items) }
    }

    /**
     * Returns the root view with the sheet layout parameters. Items are shared with the listeners
     * below, which mutate them in place, so the list must not be copied or rebuilt by callers
     * while the sheet is open.
     */
    internal fun build(
        service: PaymentAccessibilityService,
        items: List<AutomaticLedgerReviewItem>
    ): AutomaticLedgerPromptContent {
        val ui = AutomaticLedgerPromptUi(service)
        // prepareDraft runs once per event per build, before any row or editor is created, not on
        // each refresh.
        items.forEach { AutomaticLedgerAnnotationPrompt.prepareDraft(service, it.event) }
        // A missing or unparsable preference can leave categories null, in which case rows skip
        // the explicit category label and fall back to the event's own category or a classifier
        // guess.
        val categories = AutomaticLedgerPromptCategories.parse(
            service.getSharedPreferences("automatic_ledger", Context.MODE_PRIVATE).getString("ledger_categories", null)
        )
        val root = FrameLayout(service)
        // The host sits inside root so an editor can later be added as its sibling while the host
        // is hidden.
        val host = AutomaticLedgerSheetHost(service, ui).also(root::addView)
        val sheet = LinearLayout(service).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), ui.dp(10), ui.dp(20), ui.dp(16))
            ui.surface(this)
        }
        host.addView(sheet)
        // A 30×3 dp grab bar, decorative only, so it is hidden from accessibility.
        sheet.addView(View(service).apply {
            background = ui.background(ui.border, 2)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(ui.dp(30), ui.dp(3)).apply { gravity = Gravity.CENTER_HORIZONTAL })

        val header = LinearLayout(service)
        val selectAll = CheckBox(service).apply {
            text = "全选"; textSize = 13f; setTextColor(ui.secondary)
            buttonTintList = ColorStateList.valueOf(ui.blue)
            minHeight = ui.fieldHeight(); tag = "ledger-batch-all"
        }
        // Prefix the subtitle with the provider only when every order comes from the same one
        val provider = items.map { it.event.optString("provider") }.filter { it.isNotEmpty() }.distinct().singleOrNull()
        val subtitle = ui.text("${provider?.let { "$it · " } ?: ""}当前账单列表", 11f, ui.secondary)
        header.gravity = Gravity.CENTER_VERTICAL
        // Orientation has to be fixed before the children are added, because their layout
        // parameters are chosen by reading it: full width when stacked, weight 1 when side by
        // side.
        if (ui.fontScale > 1.3f) header.orientation = LinearLayout.VERTICAL
        header.addView(LinearLayout(service).apply {
            orientation = LinearLayout.VERTICAL
            addView(ui.text("识别到 ${items.size} 笔账单", 17f, bold = true))
            addView(subtitle, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(4) })
        }, if (header.orientation == LinearLayout.VERTICAL) LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        else LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(selectAll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.END })
        sheet.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(8); bottomMargin = ui.dp(8) })
        sheet.addView(ui.divider(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(1)))

        val list = LinearLayout(service).apply { orientation = LinearLayout.VERTICAL }
        // Weight 1 with wrap height lets the list take only the space left over, keeping the
        // totals and buttons visible below a long list.
        sheet.addView(
            ScrollView(service).apply { tag = "ledger-batch-list"; addView(list); isFillViewport = false },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        sheet.addView(ui.divider(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(1)))
        val countLabel = ui.text(size = 12f, color = ui.secondary)
        val totalLabel = ui.text(size = 13f).apply {
            tag = "ledger-batch-total"; gravity = Gravity.END
        }
        val summary = LinearLayout(service).apply {
            gravity = Gravity.CENTER_VERTICAL
            if (ui.fontScale > 1.3f) orientation = LinearLayout.VERTICAL
        }
        summary.addView(
            countLabel,
            if (summary.orientation == LinearLayout.VERTICAL) LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            else LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        summary.addView(totalLabel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.END })
        sheet.addView(summary, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(8); bottomMargin = ui.dp(8) })

        // refresh is lateinit because the row checkboxes and backToList call it, and they are
        // created inside or before its own body.
        lateinit var refresh: () -> Unit
        // Set while refresh runs, so that refresh setting selectAll.isChecked does not fire the
        // select-all listener and overwrite every item's selection.
        var refreshing = false
        var editor: View? = null

        // The label is empty here and is filled in by refresh with the selected count; confirm
        // finishes with true, while discard below finishes with false.
        val confirmButton = ui.button("", true) {
            PaymentEventQueue.finishOrderReview(service, items, true)
            AutomaticLedgerPromptWindow.dismiss(root)
            Toast.makeText(service, "慢慢记：已确认记录", Toast.LENGTH_SHORT).show()
        }.apply { tag = "ledger-batch-confirm" }
        sheet.addView(LinearLayout(service).apply {
            addView(ui.button("放弃") {
                PaymentEventQueue.finishOrderReview(service, items, false); AutomaticLedgerPromptWindow.dismiss(root)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = ui.dp(10) })
            addView(confirmButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.65f))
        })

        // Hides the keyboard, removes the editor, shows the host again and redraws the list so any
        // saved edit appears.
        fun backToList() {
            service.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(root.windowToken, 0)
            editor?.let(root::removeView); editor = null; host.visibility = View.VISIBLE; refresh()
        }

        // Only unrecorded, selected items count. For example, with three items where one is
        // recorded and two are selected, select-all shows checked; it is disabled once every item
        // is recorded.
        refresh = {
            refreshing = true
            val selected = items.filterNot { it.recorded }.filter { it.selected }
            selectAll.isChecked = selected.isNotEmpty() && selected.size == items.count { !it.recorded }
            selectAll.isEnabled = items.any { !it.recorded }
            confirmButton.text = if (ui.fontScale > 1.3f) "记录 ${selected.size} 笔" else "确认记录 ${selected.size} 笔"
            confirmButton.isEnabled = selected.isNotEmpty(); confirmButton.alpha = if (confirmButton.isEnabled) 1f else 0.45f
            countLabel.text = "已选 ${selected.size} 笔"
            totalLabel.text = if (selected.map { it.event.optString("flow", "expense") }.distinct().size <= 1) {
                // When all selected items share one flow, one total of that flow is shown; with
                // nothing selected it falls back to expense and shows 0.00. Mixed flows show
                // expense and income on two lines; an amount of "12.5" plus an unparsable one sums
                // to 12.50.
                val flow = selected.firstOrNull()?.event?.optString("flow", "expense") ?: "expense"
                "合计 ¥${sumAmounts(selected, flow)}"
            } else "支出 ¥${sumAmounts(selected, "expense")}\n收入 ¥${sumAmounts(selected, "income")}"
            list.removeAllViews()
            items.forEachIndexed { index, item ->
                val event = item.event
                // Every row is rebuilt from scratch on each refresh, and its tag carries the
                // item's index in the list.
                val row = LinearLayout(service).apply {
                    gravity = Gravity.CENTER_VERTICAL; setPadding(0, ui.dp(12), 0, ui.dp(12))
                    minimumHeight = ui.dp(111)
                    background = ui.feedback(ui.surface, 10)
                    tag = "ledger-batch-row-$index"
                }
                val content = LinearLayout(service).apply { orientation = LinearLayout.VERTICAL }
                val suggestion = AutomaticPaymentCategoryClassifier.classify(
                    event.optString("flow"), event.optString("kind"), event.optString("merchant"),
                    event.optString("rawText"), event.optString("provider")
                )
                val categoryId = event.optString("categoryId")
                // Finds the root category for the event's flow whose own id, or one of whose
                // children's ids, equals categoryId, so a subcategory shows its root's label.
                val explicit = categories?.let { catalog ->
                    val flow = event.optString("flow", "expense")
                    catalog.roots(flow)?.firstOrNull { root ->
                        root.id == categoryId ||
                            catalog.children[root.id].orEmpty().any { it.id == categoryId }
                    }
                }
                // The label joins the explicit root label with the event category, falling back to
                // the classifier name and then a fixed default; distinct drops the second part
                // when both are equal.
                val categoryLabel = listOf(explicit?.label, event.optString("category").ifEmpty { suggestion?.name ?: "其他" })
                    .filterNotNull().distinct().joinToString(" · ")
                val paymentTime = PaymentDuplicateDetector.paymentTimeLabel(event.optString("rawText")) ?: "时间未识别"
                // A 16-character label with a dot at index 4 is reformatted from its month (chars
                // 5–6), day (8–9) and the time from index 11; any other label, including the
                // fallback text, is shown unchanged.
                val displayTime = if (paymentTime.length == 16 && paymentTime[4] == '.') {
                    "${paymentTime.substring(5, 7)}月${paymentTime.substring(8, 10)}日 ${paymentTime.substring(11)}"
                } else {
                    paymentTime
                }
                val categoryTimeline = LinearLayout(service).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    if (ui.fontScale > 1.3f) orientation = LinearLayout.VERTICAL
                }
                categoryTimeline.addView(
                    ui.text(categoryLabel, 11f, ui.secondary).apply {
                        maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
                    },
                    if (categoryTimeline.orientation == LinearLayout.VERTICAL)
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    else LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                categoryTimeline.addView(ui.text(displayTime, 10f, ui.secondary).apply {
                    // Screen readers get the unshortened time label.
                    contentDescription = paymentTime
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = ui.dp(5) })
                content.addView(categoryTimeline)
                content.addView(ui.text(event.optString("merchant").ifEmpty { event.optString("provider") }, 13f, if (item.recorded) ui.secondary else ui.ink, true).apply {
                    maxLines = 2
                    ellipsize = android.text.TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(4) })
                row.addView(ImageView(service).apply {
                    setPadding(ui.dp(7), ui.dp(7), ui.dp(7), ui.dp(7))
                    background = ui.background(ui.soft, 11)
                    // isNull covers both an absent field and a JSON null, so in either case no PNG
                    // string is passed to the drawable.
                    setImageDrawable(AutomaticLedgerAnnotationPrompt.PromptIconDrawable(
                        event.optString("categoryIcon", "other"),
                        ui.blue,
                        if (event.isNull("categoryIconPng")) null
                        else event.optString("categoryIconPng")
                    ))
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams(ui.dp(34), ui.dp(34)).apply { rightMargin = ui.dp(10); gravity = Gravity.TOP; topMargin = ui.dp(5) })
                val entry = LinearLayout(service).apply { gravity = Gravity.CENTER_VERTICAL }
                if (ui.fontScale > 1.3f) entry.orientation = LinearLayout.VERTICAL
                // Only the "income" flow gets a plus sign; any other flow gets a minus. The amount
                // string is shown exactly as stored.
                entry.addView(ui.text("${if (event.optString("flow") == "income") "+" else "−"}¥${event.optString("amount")}", 18f, if (item.recorded) ui.secondary else ui.blue, true), if (entry.orientation == LinearLayout.VERTICAL) LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                else LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                entry.addView(ui.text(
                    if (item.recorded) "已记账 · 已跳过" else "›",
                    if (item.recorded) 10f else 18f,
                    ui.secondary
                ))
                content.addView(entry, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(7) })
                row.addView(content, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                row.addView(CheckBox(service).apply {
                    contentDescription = "选择${event.optString("merchant")}，${event.optString("amount")}元"
                    buttonTintList = ColorStateList.valueOf(if (item.recorded) ui.secondary else ui.blue)
                    // Recorded rows appear ticked but are disabled, and their selected flag is
                    // never changed here.
                    isChecked = item.selected || item.recorded; isEnabled = !item.recorded
                    minWidth = ui.dp(48); minHeight = ui.dp(48)
                    // Each toggle writes the item's flag and redraws the whole list, including
                    // this checkbox.
                    setOnCheckedChangeListener { _, checked -> item.selected = checked; refresh() }
                })
                // Recorded rows get no click handler, so they cannot be edited.
                if (!item.recorded) row.setOnClickListener {
                    val editorContent = AutomaticLedgerAnnotationPrompt.buildEditor(
                        service, event.optString("id"), event.optString("provider"), event.optString("kind"),
                        event.optString("flow"), event.optString("amount"), event.optString("merchant"),
                        event.optString("rawText"), event.optLong("capturedAt"), event,
                        { saved -> item.event = saved; backToList() }, { backToList() }
                    )
                    // Saving replaces item.event, so the next refresh and finishOrderReview both
                    // use the edited data; cancelling only returns to the list.
                    editor = editorContent.view; host.visibility = View.GONE; root.addView(editorContent.view)
                }
                list.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                list.addView(ui.divider(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(1)))
            }
            refreshing = false
        }

        // Changes only unrecorded items, and is ignored while refresh itself updates the box.
        selectAll.setOnCheckedChangeListener { _, checked ->
            if (!refreshing) { items.filterNot { it.recorded }.forEach { it.selected = checked }; refresh() }
        }
        // Root must be focusable and then take focus for its key listener to receive Back.
        root.isFocusableInTouchMode = true
        // When less than 380 dp of height is available, the subtitle is hidden to save room.
        host.onAvailableHeight = { height -> subtitle.visibility = if (height < ui.dp(380)) View.GONE else View.VISIBLE }
        root.requestFocus()
        root.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // Back closes an open editor without saving; otherwise it acts like discard. Only
                // key-up is consumed, and key-down returns false.
                if (editor != null) backToList() else { PaymentEventQueue.finishOrderReview(service, items, false); AutomaticLedgerPromptWindow.dismiss(root) }
                true
            } else false
        }
        // The first refresh fills the list and totals before the content is handed to the window.
        refresh()
        return AutomaticLedgerPromptContent(root, ui.sheetParams())
    }

    /** Sums the amounts of the given flow, treating unparsable amounts as zero. */
    private fun sumAmounts(items: List<AutomaticLedgerReviewItem>, flow: String): String =
        items.filter { it.event.optString("flow", "expense") == flow }
            .fold(BigDecimal.ZERO) { total, item ->
                total.add(item.event.optString("amount").toBigDecimalOrNull() ?: BigDecimal.ZERO)
            }
            .setScale(2, RoundingMode.HALF_UP)
            .toPlainString()
}
