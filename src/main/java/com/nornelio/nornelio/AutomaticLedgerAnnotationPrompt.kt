/*
 * Builds and shows a bottom-sheet editor where the user sets direction, category, subcategory,
 * account and note for a captured payment before it is recorded. showEvent either sends an event
 * to the batch prompt or unpacks it into show. show passes AutomaticLedgerPromptWindow a factory
 * that calls buildEditor, plus an error path that hands the event back to the app. buildEditor
 * reads categories and accounts from the "automatic_ledger" preferences and the database, and
 * keeps the selection in local variables that its click listeners capture. Every change goes
 * through expandSection and refresh, which redraws the whole sheet. prepareDraft applies the same
 * classification and fallback rules to an event JSON without any UI, and PromptIconDrawable draws
 * the icons from PNG artwork or vector shapes.
 */
package com.nornelio.nornelio

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.InputFilter
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object AutomaticLedgerAnnotationPrompt {
    /**
     * Entry point that takes an event JSON. Missing string keys come through as empty strings,
     * flow defaults to "expense", and a missing capturedAt becomes 0. A JSON null merchant is
     * passed on as Kotlin null, not as the text "null", so the editor hides the merchant line in
     * that case.
     */
    fun showEvent(
        service: PaymentAccessibilityService,
        event: JSONObject,
        isCurrent: () -> Boolean = { true }
    ) {
        // Events flagged with annotationFallback get no prompt at all; the function returns before
        // either the batch path or the single-event path runs.
        if (event.optBoolean("annotationFallback")) return
        // Any event that carries a reviewBatchId is shown through the batch prompt instead, using
        // the ordered review list for that batch id. The single-event editor below is never built
        // for it.
        if (event.has("reviewBatchId")) {
            AutomaticLedgerBatchPrompt.show(
                service,
                PaymentEventQueue.orderReview(service, event.optString("reviewBatchId")),
                isCurrent
            )
            return
        }
        show(
            service,
            event.optString("id"),
            event.optString("provider"),
            event.optString("kind"),
            event.optString("flow", "expense"),
            event.optString("amount"),
            if (event.isNull("merchant")) null else event.optString("merchant"),
            event.optString("rawText"),
            event.optLong("capturedAt"),
            isCurrent
        )
    }

    /**
     * Fills the category and account fields on an event without showing any UI, and returns the
     * same JSONObject it was given. An event that already has categoryId is returned at once, so
     * its accountId is not filled either.
     */
    internal fun prepareDraft(context: Context, event: JSONObject): JSONObject {
        if (event.has("categoryId")) return event
        val preferences = context.getSharedPreferences("automatic_ledger", Context.MODE_PRIVATE)
        val categories = AutomaticLedgerPromptCategories.parse(preferences.getString("ledger_categories", null))
        val direction = event.optString("flow", "expense")
        // Imported roots for the direction are used when the stored ledger_categories parse.
        // Otherwise the built-in list for income or expense is used, chosen by the flow string.
        val rootCategories = categories?.roots(direction) ?: if (direction == "income") incomeCategories else expenseCategories
        val subcategoriesByRoot = categories?.children ?: subcategories
        // The classifier may return null; when it returns a result, its rootId picks the root and
        // its id picks a child.
        val classifiedCategory = AutomaticPaymentCategoryClassifier.classify(
            direction,
            event.optString("kind"),
            event.optString("merchant"),
            event.optString("rawText"),
            event.optString("provider")
        )
        val fallbackCategoryId = if (direction == "income") "income-other" else "expense-other"
        // Root lookup order: the classified root, then the "other" fallback, then the first root.
        // An id matches exactly or by suffix, so an imported id such as "book1-expense-food"
        // matches a classified root "expense-food".
        var category = rootCategories.firstOrNull {
            it.id == classifiedCategory?.rootId || classifiedCategory != null && it.id.endsWith("-${classifiedCategory.rootId}")
        } ?: rootCategories.firstOrNull { it.id == fallbackCategoryId || it.id.endsWith("-$fallbackCategoryId") }
            ?: rootCategories.first()
        // When the classified child exists under the chosen root, the stored category becomes that
        // child. In that case categoryId names the child rather than the root. If the root came
        // from a fallback, the child is looked up under that fallback root instead.
        classifiedCategory?.let { sub ->
            subcategoriesByRoot[category.id].orEmpty().firstOrNull { it.id == sub.id || it.id.endsWith("-${sub.id}") }?.let { category = it }
        }
        // JSONObject.put returns the same object, so this chain writes the label, id and icon kind
        // onto the caller's event.
        event.put("category", category.label).put("categoryId", category.id).put("categoryIcon", category.icon)
        // categoryIconPng is written only when the category has artwork, so events with
        // vector-only categories have no such key.
        category.iconPngBase64?.let { event.put("categoryIconPng", it) }
        // accountId is filled only when missing. Database accounts, with artwork merged in from
        // the imported list, are preferred over the imported list alone. When nothing is
        // suggested, an empty string is stored.
        if (!event.has("accountId")) {
            val importedAccounts = AutomaticLedgerPromptAccounts.parse(preferences.getString("ledger_accounts", null))
            val accounts = AutomaticLedgerPromptAccounts.fromDatabase(context)?.withArtworkFrom(importedAccounts)
                ?: importedAccounts
            event.put("accountId", accounts?.suggested(event.optString("provider"), event.optString("rawText"))?.id.orEmpty())
        }
        return event
    }

    /**
     * Shows the single-event annotation prompt. An empty eventId shows nothing. The editor is
     * built later, inside the window's factory lambda, and isCurrent is passed through to the
     * window.
     */
    fun show(
        service: PaymentAccessibilityService,
        eventId: String,
        provider: String,
        kind: String,
        flow: String,
        amount: String,
        merchant: String?,
        rawText: String,
        capturedAt: Long,
        isCurrent: () -> Boolean = { true }
    ) {
        if (eventId.isEmpty()) return
        AutomaticLedgerPromptWindow.show(
            service,
            AutomaticLedgerPromptKind.annotation,
            {
                // This failure callback gets a throwable. It logs it, then hands the event to the
                // app so it can be annotated there instead of being lost.
                Log.w("NornelioAutoLedger", "Unable to show annotation prompt", it)
                PaymentEventQueue.deferAnnotationToApp(service, eventId)
            },
            isCurrent
        ) {
            // Building the content inside this lambda means no views exist until the window
            // actually calls the factory.
            showNow(service, eventId, provider, kind, flow, amount, merchant, rawText, capturedAt)
        }
    }

    /**
     * Calls buildEditor with no draft and no callbacks, so confirming writes the annotation
     * straight to the queue and dismisses the sheet.
     */
    private fun showNow(
        service: PaymentAccessibilityService,
        eventId: String,
        provider: String,
        kind: String,
        flow: String,
        amount: String,
        merchant: String?,
        rawText: String,
        capturedAt: Long
    ): AutomaticLedgerPromptContent {
        return buildEditor(service, eventId, provider, kind, flow, amount, merchant, rawText, capturedAt)
    }

    /**
     * Works in two modes. Without onConfirm, confirming annotates the queued event and dismisses
     * the sheet, and cancelling discards it. With onConfirm and onCancel, draft is edited instead:
     * confirm passes back an updated copy, and the top-left control becomes a back button. Returns
     * the sheet together with its window params.
     */
    internal fun buildEditor(
        service: PaymentAccessibilityService,
        eventId: String,
        provider: String,
        kind: String,
        flow: String,
        amount: String,
        merchant: String?,
        rawText: String,
        capturedAt: Long,
        draft: JSONObject? = null,
        onConfirm: ((JSONObject) -> Unit)? = null,
        onCancel: (() -> Unit)? = null
    ): AutomaticLedgerPromptContent {
        val context: Context = service
        val ui = AutomaticLedgerPromptUi(context)
        val preferences = context.getSharedPreferences("automatic_ledger", Context.MODE_PRIVATE)
        // In "separate" mode the root and child category rows and their grids are always visible.
        // In the default "together" mode, a single inline grid of roots is shown until a field is
        // expanded.
        val sameLevelCategories = preferences.getString("annotation_prompt_category_display_mode", "together") == "separate"
        val importedCategories = AutomaticLedgerPromptCategories.parse(preferences.getString("ledger_categories", null))
        val importedAccounts = AutomaticLedgerPromptAccounts.parse(preferences.getString("ledger_accounts", null))
        // Accounts come from the database with artwork taken from the imported list. The imported
        // accounts alone are used only when the database gives none.
        val accounts = AutomaticLedgerPromptAccounts.fromDatabase(context)
            ?.withArtworkFrom(importedAccounts)
            ?: importedAccounts
        val accountValues = accounts?.values.orEmpty()
        val suggestedAccount = accounts?.suggested(provider, rawText)
        val subcategoriesByRoot = importedCategories?.children ?: subcategories
        // Any flow other than "income" is treated as "expense", so the editor only ever works with
        // these two values.
        var selectedDirection = (draft?.optString("flow") ?: flow).let { if (it == "income") "income" else "expense" }
        val suggestedCategory = AutomaticPaymentCategoryClassifier.classify(selectedDirection, kind, merchant, rawText, provider)
        // The root comes from the classifier's suggestion when one exists among the direction's
        // roots; otherwise the direction's default ("other" or the first root) is used.
        var rootCategory = suggestedCategory?.let { suggestion ->
            val categories = selectedDirection.categoriesForEditor(importedCategories)
            categories.firstOrNull { it.id == suggestion.rootId || it.id.endsWith("-${suggestion.rootId}") } ?: selectedDirection.defaultCategoryForEditor(importedCategories)
        } ?: selectedDirection.defaultCategoryForEditor(importedCategories)
        // A suggested child is kept only if it exists under the chosen root, using the same
        // exact-or-suffix id match.
        var subcategory = suggestedCategory?.let { suggestion ->
            subcategoriesByRoot[rootCategory.id].orEmpty().firstOrNull { it.id == suggestion.id || it.id.endsWith("-${suggestion.id}") }
        }
        // A saved draft may point at either a root category or one of its children.
        if (draft != null && draft.has("categoryId")) {
            // The draft's categoryId is searched among the current direction's roots and their
            // children. If nothing matches, the classifier's choice stays in place.
            val draftCategoryId = draft.optString("categoryId")
            selectedDirection.categoriesForEditor(importedCategories).firstOrNull { root ->
                root.id == draftCategoryId || subcategoriesByRoot[root.id].orEmpty().any { it.id == draftCategoryId }
            }?.let { root ->
                rootCategory = root
                subcategory = subcategoriesByRoot[root.id].orEmpty().firstOrNull { it.id == draftCategoryId }
            }
        }
        // A draft that has accountId always wins over the suggestion. An empty or unknown id finds
        // no account and leaves the selection at "no linked account".
        var selectedAccount = when {
            draft?.has("accountId") == true -> draft.optString("accountId").let { id -> accountValues.firstOrNull { it.id == id } }
            else -> suggestedAccount
        }
        // Records whether the category came from the user rather than the classifier. It is set on
        // any grid tap, cleared when the direction changes, and written out on confirm.
        var selectedCategoryIsUserSelected = draft?.optBoolean("categoryIsUserSelected") == true
        // Holds null, "root", "child" or "account", so at most one picker is open at a time.
        // refresh reads it to decide every visibility.
        var expandedSection: String? = null
        // Declared lateinit because click listeners created below capture these lambdas before
        // they are assigned. Both are assigned before the first renderEditor call at the end of
        // the function.
        lateinit var renderEditor: () -> Unit
        lateinit var expandSection: (String?) -> Unit

        val sheet = AutomaticLedgerSheetHost(context, ui)
        val editor = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(ui.dp(20), ui.dp(10), ui.dp(20), ui.dp(16)); ui.surface(this) }
        sheet.addView(editor, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))

        // A decorative drag handle, hidden from accessibility services because it has no action.
        val handle = View(context).apply {
            background = ui.background(ui.line, 2)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        editor.addView(handle, LinearLayout.LayoutParams(ui.dp(30), ui.dp(3)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = ui.dp(2)
        })

        val expenseButton = ui.text("支出", 17f, bold = true)
        val incomeButton = ui.text("收入", 17f, bold = true)
        // The account selector in the top row. Tapping it opens the account list, or closes it if
        // it is already open.
        val accountButton = ui.text("", 12f).apply {
            tag = "ledger-account-field"
            gravity = Gravity.CENTER
            minHeight = ui.fieldHeight()
            maxWidth = ui.dp(160)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(ui.dp(12), 0, ui.dp(12), 0)
            isClickable = true
            isFocusable = true
            setOnClickListener { expandSection(if (expandedSection == "account") null else "account") }
        }
        // The expense and income tabs, with a minimum width of 48dp and the field height so each
        // stays a usable touch target.
        val switcher = LinearLayout(context).apply {
            listOf(expenseButton, incomeButton).forEach { button ->
                addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ui.fieldHeight()).apply {  rightMargin = ui.dp(18) })
                button.gravity = Gravity.CENTER
                button.minWidth = ui.dp(48)
            }
        }
        // In draft mode the back control replaces the direction switcher, so the direction cannot
        // be changed while editing a draft.
        val topRow = LinearLayout(context).apply {
            val control = onCancel?.let { cancel ->
                ui.text("‹ 修改订单", 15f, bold = true).apply {
                    minHeight = ui.fieldHeight()
                    gravity = Gravity.CENTER_VERTICAL
                    background = ui.feedback(ui.surface, 10)
                    setOnClickListener { cancel() }
                }
            } ?: switcher
            // Above a font scale of 1.3 the row stacks vertically, with the account button aligned
            // to the end, so that large text does not squeeze the controls.
            if (ui.fontScale > 1.3f) {
                orientation = LinearLayout.VERTICAL
                addView(control, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(accountButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.END
                })
            } else {
                gravity = Gravity.CENTER_VERTICAL
                addView(control)
                // A zero-width spacer with weight 1 takes up the free space and pushes the account
                // button to the far end.
                addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
                addView(accountButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
        editor.addView(topRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        editor.addView(ui.divider(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(1)).apply { topMargin = ui.dp(5) })

        // The amount shrinks uniformly from 32sp down to 16sp in 1sp steps so that long amounts
        // stay on one line.
        val amountText = ui.text("", 32f, ui.blue, bold = true).apply {
            maxLines = 1
            setAutoSizeTextTypeUniformWithConfiguration(16, 32, 1, TypedValue.COMPLEX_UNIT_SP)
        }
        val merchantBlock = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.END
            // A merchant that is null or only whitespace adds no line to the block.
            val displayMerchant = merchant?.trim()?.takeIf(String::isNotEmpty)
            displayMerchant?.let {
                addView(ui.text(it, 14f, bold = true).apply {
                    gravity = Gravity.END
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                })
            }
            // Group 1 of the shared description pattern found in rawText is shown as a second
            // line. It is used only when it is non-empty and differs from the merchant; otherwise
            // the provider is shown.
            val paymentDescription = SharedPaymentCategoryPatterns.description.find(rawText)?.groupValues?.getOrNull(1)?.trim()
                ?.takeIf { it.isNotEmpty() && it != displayMerchant }
            addView(ui.text(paymentDescription ?: provider, 11f, ui.secondary).apply {
                gravity = Gravity.END
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(4) })
        }
        val paymentSummary = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, ui.dp(6), 0, ui.dp(14))
            if (ui.fontScale > 1.3f) {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.START
                merchantBlock.gravity = Gravity.START
                addView(amountText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.textHeight(42)))
                addView(merchantBlock, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(6) })
            } else {
                addView(amountText, LinearLayout.LayoutParams(0, ui.dp(46), 1.2f))
                addView(merchantBlock, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = ui.dp(8) })
            }
        }
        editor.addView(paymentSummary, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val fieldsPanel = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // The whole field stack scrolls as one unit, and nested scrolling lets the inner picker
        // viewports scroll inside it.
        val fields = ScrollView(context).apply {
            tag = "ledger-fields"
            isFillViewport = false
            isNestedScrollingEnabled = true
            isVerticalScrollBarEnabled = false
            addView(fieldsPanel)
        }
        // Weight 1 lets the fields area shrink before the action buttons added later, so those
        // buttons stay on screen.
        editor.addView(fields, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val screenWidth = context.resources.configuration.screenWidthDp
        // Example: a 360dp screen at font scale 1 gives (360−56)/64 = 4.75, which becomes 4
        // columns; at scale 1.5 it gives 304/96 ≈ 3.2, which becomes 3. The result is clamped to
        // 1..4.
        val columns = ((screenWidth - 56) / (64 * ui.fontScale)).toInt().coerceIn(1, 4)
        // Every picker is a GridLayout whose cells use weighted column specs, and it is tagged so
        // it can be found by that tag.
        fun picker(tagValue: String, columnTotal: Int) = GridLayout(context).apply {
            tag = tagValue
            columnCount = columnTotal
            alignmentMode = GridLayout.ALIGN_BOUNDS
            useDefaultMargins = false
        }

        // The inline root grid used in "together" mode while no section is expanded.
        val commonCategoryGrid = picker("ledger-common-options", columns)
        val commonCategoryViewport = ScrollView(context).apply {
            tag = "ledger-common-viewport"
            isNestedScrollingEnabled = true
            isVerticalScrollBarEnabled = false
            addView(commonCategoryGrid)
        }
        fieldsPanel.addView(commonCategoryViewport, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val categoryValueView = buildEditorValueView(ui)
        // Tapping the category row opens the root picker, or closes it if it is already open.
        val categoryField = ui.field("分类", categoryValueView) { expandSection(if (expandedSection == "root") null else "root") }.apply {
            tag = "ledger-root-field"
        }
        fieldsPanel.addView(categoryField, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val categoryGrid = picker("ledger-root-options", columns)
        val categoryViewport = ScrollView(context).apply {
            tag = "ledger-root-viewport"
            isNestedScrollingEnabled = true
            isVerticalScrollBarEnabled = false
            addView(categoryGrid)
        }
        fieldsPanel.addView(categoryViewport, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val subcategoryValueView = buildEditorValueView(ui)
        // Tapping the subcategory row toggles the child picker in the same way.
        val subcategoryField = ui.field("二级分类", subcategoryValueView) { expandSection(if (expandedSection == "child") null else "child") }.apply {
            tag = "ledger-child-field"
        }
        fieldsPanel.addView(subcategoryField, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val subcategoryGrid = picker("ledger-child-options", columns)
        val subcategoryViewport = ScrollView(context).apply {
            tag = "ledger-child-viewport"
            isNestedScrollingEnabled = true
            isVerticalScrollBarEnabled = false
            addView(subcategoryGrid)
        }
        fieldsPanel.addView(subcategoryViewport, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Accounts are always listed in a single column, whatever the category column count is.
        val accountGrid = picker("ledger-account-options", 1)

        val accountLabel = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ui.dp(28)
            addView(ui.text("账户", 12f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The account count is fixed when the sheet is built; refresh does not update it.
            addView(ui.text("${accountValues.size} 个账户", 11f, ui.secondary))
        }
        fieldsPanel.addView(accountLabel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val accountViewport = ScrollView(context).apply {
            tag = "ledger-account-viewport"
            isNestedScrollingEnabled = true
            isVerticalScrollBarEnabled = true
            isScrollbarFadingEnabled = false
            addView(accountGrid)
        }
        fieldsPanel.addView(accountViewport, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // The time comes from rawText when a time label can be parsed from it. Otherwise
        // capturedAt is formatted, so an absent capturedAt of 0 shows the epoch in the device time
        // zone. Neither confirm path reads this value.
        val timeValueView = buildEditorValueView(ui).apply {
            val parsedTime = PaymentDuplicateDetector.paymentTimeLabel(rawText)
            text = parsedTime
                ?: SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA).format(Date(capturedAt))
        }
        // This row gets no click action, so it only displays the time.
        val timeField = ui.field("时间", timeValueView, null).apply { tag = "ledger-note-field" }
        fieldsPanel.addView(timeField, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val noteField = EditText(context).apply {
            tag = "ledger-note"
            // A draft supplies its saved note, which is empty if the key is missing. Without a
            // draft, one specific provider value pre-fills the note with that same text.
            setText(draft?.optString("note") ?: if (provider == "闲鱼") "闲鱼" else "")
            hint = "选填"
            contentDescription = "备注"
            textSize = 13f
            setTextColor(ui.ink)
            setHintTextColor(ui.secondary)
            isSingleLine = true
            minHeight = ui.fieldHeight()
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
            setPadding(ui.dp(4), ui.dp(6), 0, ui.dp(6))
            background = null
            imeOptions = EditorInfo.IME_ACTION_DONE
            // The note is limited to 60 characters, and it is also trimmed when confirmed.
            filters = arrayOf(InputFilter.LengthFilter(60))
            isFocusableInTouchMode = true
        }
        val noteFieldView = ui.field("备注", noteField, null).apply { tag = "ledger-note-field" }
        fieldsPanel.addView(noteFieldView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // The editor container takes focus itself, so the note field does not take initial focus
        // when the sheet opens.
        editor.isFocusableInTouchMode = true
        editor.requestFocus()
        // Cell heights have a fixed minimum and grow with the text height, so large fonts do not
        // clip the labels.
        val inlineChoiceHeight = maxOf(ui.dp(58), ui.dp(28) + ui.textHeight(26))
        val accountChoiceHeight = maxOf(ui.dp(54), ui.dp(16) + ui.textHeight(32))

        // Rebuilds the whole sheet from the local selection variables: tab styles, amount, field
        // texts, visibility, and all four grids with their viewport heights. Every selection
        // change ends up here through expandSection or the note focus listener.
        fun refresh() {
            listOf(expenseButton to "expense", incomeButton to "income").forEach { (button, tabFlow) ->
                ui.styleFlowTab(button, selectedDirection == tabFlow)
                // This reads button.isSelected right after styleFlowTab runs, so the spoken state
                // follows whatever selection that call leaves on the button.
                button.contentDescription = "${button.text}，${if (button.isSelected) "已选择" else "未选择"}"
            }
            amountText.text = SpannableString(
                "${if (selectedDirection == "income") "+" else "−"} ¥$amount"
            ).apply {
                // Characters 0–2 are the sign, the space and the currency symbol, shown at 60%
                // size. For "12.50" the ".50" part, from the dot to the end, is drawn at 75%; an
                // amount without a dot gets only the prefix span.
                setSpan(RelativeSizeSpan(0.6f), 0, 3, 0)
                val separatorIndex = indexOf('.')
                if (separatorIndex >= 0) setSpan(RelativeSizeSpan(0.75f), separatorIndex, length, 0)
            }
            // The category row shows the root and the child joined by " · ", or just the root when
            // no child is chosen.
            updateField(
                expandedSection,
                ui,
                categoryField,
                categoryValueView,
                "root",
                listOfNotNull(rootCategory.label, subcategory?.label).joinToString(" · ")
            )
            categoryField.label.text = if (expandedSection == "root" || expandedSection == "child") "一级分类" else "分类"
            // In together mode with nothing open, only the inline grid shows. With root or child
            // open, the root and child rows show; with account open, only the root row shows. In
            // separate mode the inline grid never shows and both rows always do.
            commonCategoryViewport.visibility = if (sameLevelCategories || expandedSection != null) View.GONE else View.VISIBLE
            categoryField.visibility = if (!sameLevelCategories && expandedSection == null) View.GONE else View.VISIBLE
            subcategoryField.visibility = if (!sameLevelCategories && expandedSection != "root" && expandedSection != "child") View.GONE else View.VISIBLE
            updateField(expandedSection, ui, subcategoryField, subcategoryValueView, "child", subcategory?.label ?: "不细分")
            // The start icon appears only when an account is selected, using its artwork when it
            // has one. The end chevron points up while the account list is open.
            accountButton.setCompoundDrawablesRelative(
                selectedAccount?.let { PromptIconDrawable("account", ui.blue, it.iconPngBase64).apply { setBounds(0, 0, ui.dp(18), ui.dp(18)) } },
                null,
                PromptIconDrawable(if (expandedSection == "account") "chevron-up" else "chevron-down", ui.secondary).apply { setBounds(0, 0, ui.dp(12), ui.dp(12)) },
                null
            )
            accountButton.compoundDrawablePadding = ui.dp(4)
            accountButton.text = selectedAccount?.name ?: "不关联账户"
            accountButton.contentDescription =
                "账户，${accountButton.text}，${if (expandedSection == "account") "已展开" else "已收起"}"
            accountButton.background = ui.feedback(Color.TRANSPARENT, 12)
            // In separate mode both category grids stay visible at all times; in together mode
            // each grid shows only while its own section is open.
            categoryViewport.visibility = if (!sameLevelCategories && expandedSection != "root") View.GONE else View.VISIBLE
            subcategoryViewport.visibility = if (!sameLevelCategories && expandedSection != "child") View.GONE else View.VISIBLE
            accountViewport.visibility = if (expandedSection == "account") View.VISIBLE else View.GONE
            // The account header shows and hides together with the account list, and its first
            // child is relabelled for the current direction.
            accountLabel.visibility = accountViewport.visibility
            (accountLabel.getChildAt(0) as TextView).text = if (selectedDirection == "income") "收入账户" else "支出账户"

            categoryGrid.removeAllViews()
            val visibleRootCategories = selectedDirection.categoriesForEditor(importedCategories)
            commonCategoryGrid.removeAllViews()
            (if (sameLevelCategories) emptyList() else visibleRootCategories).forEach { item ->
                val selected = item == rootCategory
                // The selected cell shows the chosen child's icon and label instead of the root's.
                // Tapping a different root clears the child, while tapping the same root keeps it.
                // The child picker then opens if the root has children, and otherwise the pickers
                // close.
                commonCategoryGrid.addView(categoryCell(service, ui, if (selected) subcategory ?: item else item, selected) {
                    if (rootCategory != item) subcategory = null
                    rootCategory = item
                    selectedCategoryIsUserSelected = true
                    expandSection(if (subcategoriesByRoot[item.id].orEmpty().isEmpty()) null else "child")
                }, GridLayout.LayoutParams().apply {
                    width = 0
                    height = inlineChoiceHeight
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    setMargins(ui.dp(3), ui.dp(3), ui.dp(3), ui.dp(3))
                })
            }
            // The account viewport is passed only so sizeViewport can tell by identity which size
            // rules to apply.
            if (!sameLevelCategories) sizeViewport(accountViewport, ui, commonCategoryViewport, visibleRootCategories.size, columns, inlineChoiceHeight)
            // Unlike the inline grid, a tap here always clears the child, even when the same root
            // is tapped again.
            visibleRootCategories.forEach { item ->
                val selected = item == rootCategory
                categoryGrid.addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    setPadding(ui.dp(4), ui.dp(6), ui.dp(4), ui.dp(6))
                    addView(ImageView(context).apply {
                        setImageDrawable(PromptIconDrawable(item.icon, if (selected) ui.blue else ui.secondary, item.iconPngBase64))
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    }, LinearLayout.LayoutParams(ui.dp(20), ui.dp(20)))
                    addView(ui.text(item.label, 12f, if (selected) ui.blue else ui.ink).apply {
                        gravity = Gravity.CENTER
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(3) })
                }.let { content ->
                    AutomaticLedgerChoiceCell(context, content, ui).apply {
                        contentDescription = item.label
                        tooltipText = item.label
                        select(selected)
                        setOnClickListener {
                            rootCategory = item
                            subcategory = null
                            selectedCategoryIsUserSelected = true
                            expandSection(if (subcategoriesByRoot[item.id].orEmpty().isEmpty()) null else "child")
                        }
                    }
                }, GridLayout.LayoutParams().apply {
                    width = 0
                    height = inlineChoiceHeight
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    setMargins(ui.dp(3), ui.dp(3), ui.dp(3), ui.dp(3))
                })
            }
            sizeViewport(accountViewport, ui, categoryViewport, visibleRootCategories.size, columns, inlineChoiceHeight)

            subcategoryGrid.removeAllViews()
            (listOf(null) + subcategoriesByRoot[rootCategory.id].orEmpty()).forEach { item ->
                val selected = item == subcategory
                subcategoryGrid.addView(ui.text(item?.label ?: "不细分", 13f, if (selected) ui.blue else ui.ink).apply {
                    gravity = Gravity.CENTER
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(ui.dp(6), ui.dp(4), ui.dp(6), ui.dp(4))
                    // A child icon is shown only when the child has PNG artwork; vector-only
                    // children show text only.
                    if (item?.iconPngBase64 != null) {
                        setCompoundDrawablesRelative(
                            null,
                            PromptIconDrawable(item.icon, ui.ink, item.iconPngBase64).apply { setBounds(0, 0, ui.dp(18), ui.dp(18)) },
                            null,
                            null
                        )
                        compoundDrawablePadding = ui.dp(3)
                    }
                }.let { content ->
                    AutomaticLedgerChoiceCell(context, content, ui).apply {
                        contentDescription = content.text
                        tooltipText = content.text
                        select(selected)
                        setOnClickListener {
                            subcategory = item
                            selectedCategoryIsUserSelected = true
                            expandSection(null)
                        }
                    }
                }, GridLayout.LayoutParams().apply {
                    width = 0
                    height = maxOf(ui.fieldHeight(), ui.textHeight(36))
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    setMargins(ui.dp(3), ui.dp(3), ui.dp(3), ui.dp(3))
                })
            }
            // The count includes one extra cell for the leading null entry.
            sizeViewport(accountViewport, ui, subcategoryViewport, subcategoriesByRoot[rootCategory.id].orEmpty().size + 1, columns, maxOf(ui.fieldHeight(), ui.textHeight(36)))

            accountGrid.removeAllViews()
            (accountValues.sortedBy { it != suggestedAccount } + listOf(null)).forEach { item ->
                val selected = item == selectedAccount
                accountGrid.addView(ui.text(item?.name ?: "不关联账户", 13f, if (selected) ui.blue else ui.ink)
                    .apply {
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                        setPadding(ui.dp(10), ui.dp(8), ui.dp(42), ui.dp(8))
                        setCompoundDrawablesRelative(
                            PromptIconDrawable(
                                if (item == null) "no-account" else "account",
                                if (selected) ui.blue else ui.secondary,
                                item?.iconPngBase64
                            ).apply { setBounds(0, 0, ui.dp(26), ui.dp(26)) },
                            null,
                            null,
                            null
                        )
                        compoundDrawablePadding = ui.dp(12)
                    }
                    .let { content ->
                        AutomaticLedgerChoiceCell(context, content, ui, true).apply {
                            contentDescription = content.text
                            tooltipText = content.text
                            select(selected)
                            setOnClickListener {
                                selectedAccount = item
                                expandSection(null)
                            }
                        }
                    }, GridLayout.LayoutParams().apply {
                        width = 0
                        height = accountChoiceHeight
                        columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                        setMargins(ui.dp(3), 0, ui.dp(3), 0)
                    })
            }
            // A single column with no row gap, so the height is the number of accounts plus one,
            // times the row height, up to the account cap.
            sizeViewport(accountViewport, ui, accountViewport, accountValues.size + 1, 1, accountChoiceHeight)
        }

        // If the note has focus, the keyboard is hidden and focus moves back to the editor before
        // the picker opens, so the keyboard does not cover the grid.
        expandSection = { section ->
            if (noteField.hasFocus()) {
                noteField.clearFocus()
                editor.requestFocus()
                context.getSystemService(InputMethodManager::class.java)
                    ?.hideSoftInputFromWindow(noteField.windowToken, 0)
            }
            expandedSection = section
            renderEditor()
        }
        renderEditor = { refresh() }

        // Switching direction resets the root to the new direction's default, clears the child and
        // the user-selected flag, and closes the pickers. The chosen account is kept. Tapping the
        // tab that is already active does nothing.
        listOf(expenseButton to "expense", incomeButton to "income").forEach { (button, tabFlow) ->
            button.setOnClickListener {
                if (selectedDirection != tabFlow) {
                    selectedDirection = tabFlow
                    rootCategory = selectedDirection.defaultCategoryForEditor(importedCategories)
                    subcategory = null
                    selectedCategoryIsUserSelected = false
                    expandSection(null)
                }
            }
        }
        // Focusing the note closes any picker. The scroll is posted so it runs after the re-render
        // has laid out the shorter field stack.
        noteField.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                expandedSection = null
                renderEditor()
                fields.post { fields.smoothScrollTo(0, noteFieldView.top) }
            }
        }
        // Only the Done action is handled here, by dropping focus and hiding the keyboard; other
        // actions return false for default handling.
        noteField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_DONE) return@setOnEditorActionListener false
            noteField.clearFocus()
            editor.requestFocus()
            context.getSystemService(InputMethodManager::class.java)
                ?.hideSoftInputFromWindow(noteField.windowToken, 0)
            true
        }

        val actions = LinearLayout(context).apply { setPadding(0, ui.dp(12), 0, 0) }
        // In queue mode this discards the pending annotation and closes the sheet. In draft mode
        // it only calls onCancel.
        actions.addView(ui.button(if (onCancel == null) "放弃" else "返回列表") {
            if (onCancel != null) {
                onCancel()
            } else {
                PaymentEventQueue.discardAnnotation(service, eventId)
                AutomaticLedgerPromptWindow.dismiss(sheet)
            }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = ui.dp(10) })
        // The saved category is the child when one is chosen, and otherwise the root.
        actions.addView(ui.button(if (onConfirm == null) "确认记录" else "保存修改", true) {
            val chosenCategory = subcategory ?: rootCategory
            val note = noteField.text.toString().trim()
            if (onConfirm != null) {
                // The draft goes through toString into a new JSONObject, so the caller's draft is
                // left as it was and keys not set here carry over. A missing artwork PNG is
                // written as JSON null, which replaces any stale PNG from the draft.
                onConfirm(
                    JSONObject(draft?.toString() ?: "{}")
                        .put("flow", selectedDirection)
                        .put("category", chosenCategory.label)
                        .put("categoryId", chosenCategory.id)
                        .put("categoryIsUserSelected", selectedCategoryIsUserSelected)
                        .put("categoryIcon", chosenCategory.icon)
                        .put("categoryIconPng", chosenCategory.iconPngBase64 ?: JSONObject.NULL)
                        .put("accountId", selectedAccount?.id.orEmpty())
                        .put("note", note)
                )
            } else {
                // annotate returns false when the event could not be annotated; the user then sees
                // a short toast, and the sheet closes either way.
                val annotated = PaymentEventQueue.annotate(
                    service,
                    eventId,
                    selectedDirection,
                    chosenCategory.label,
                    chosenCategory.id,
                    selectedCategoryIsUserSelected,
                    selectedAccount?.id.orEmpty(),
                    merchant?.trim().orEmpty(),
                    note
                )
                if (!annotated) {
                    Toast.makeText(context, "慢慢记：账单已导入，可在账本中编辑", Toast.LENGTH_SHORT).show()
                }
                AutomaticLedgerPromptWindow.dismiss(sheet)
            }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.65f))
        editor.addView(actions, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // The sheet host reports the height it has available, and the layout is compacted to fit
        // it.
        sheet.onAvailableHeight = { layoutForHeight(ui, topRow, noteField, handle, editor, paymentSummary, it) }
        // When the fields area is laid out again, for example after the keyboard resizes it, a
        // focused note field is scrolled back into view.
        fields.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (noteField.hasFocus()) {
                noteField.post { noteField.requestRectangleOnScreen(Rect(0, 0, noteField.width, noteField.height)) }
            }
        }
        // The first render fills every grid before the content is handed back to the window.
        renderEditor()
        return AutomaticLedgerPromptContent(sheet, ui.sheetParams())
    }

    /**
     * Imported roots for the direction when they exist; otherwise the built-in income or expense
     * list.
     */
    private fun String.categoriesForEditor(imported: AutomaticLedgerPromptCategories?): List<AutomaticLedgerPromptCategory> =
        imported?.roots(this) ?: if (this == "income") incomeCategories else expenseCategories

    /**
     * The default is the direction's "other" root, matched exactly or by the "-other" style
     * suffix, or else the first root in the list.
     */
    private fun String.defaultCategoryForEditor(imported: AutomaticLedgerPromptCategories?): AutomaticLedgerPromptCategory {
        val fallbackId = if (this == "income") "income-other" else "expense-other"
        return categoriesForEditor(imported).firstOrNull { it.id == fallbackId || it.id.endsWith("-$fallbackId") }
            ?: categoriesForEditor(imported).first()
    }

    private fun buildEditorValueView(ui: AutomaticLedgerPromptUi): TextView =
        ui.text().apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            minHeight = ui.fieldHeight()
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            compoundDrawablePadding = ui.dp(6)
        }

    /**
     * Sets a field row's value text, colours and chevron from whether its section is the open one,
     * and rebuilds its spoken description in the form label, value, expanded or collapsed.
     */
    private fun updateField(
        expandedSection: String?,
        ui: AutomaticLedgerPromptUi,
        field: AutomaticLedgerPromptField,
        value: TextView,
        section: String,
        text: String
    ) {
        val selected = expandedSection == section
        val chevron = PromptIconDrawable(if (selected) "chevron-up" else "chevron-down", if (selected) ui.blue else ui.secondary)
        chevron.setBounds(0, 0, ui.dp(14), ui.dp(14))
        value.text = text
        value.setTextColor(if (selected) ui.blue else ui.ink)
        // The existing start drawable is kept and only the end slot is replaced with the chevron.
        value.setCompoundDrawablesRelative(value.compoundDrawablesRelative[0], null, chevron, null)
        field.label.setTextColor(if (selected) ui.blue else ui.secondary)
        field.contentDescription =
            "${field.label.text}，$text，${if (selected) "已展开" else "已收起"}"
    }

    /**
     * Builds one cell for the inline root grid, with a 22dp icon over a one-line label, tinted
     * blue when selected.
     */
    private fun categoryCell(
        context: PaymentAccessibilityService,
        ui: AutomaticLedgerPromptUi,
        item: AutomaticLedgerPromptCategory,
        selected: Boolean,
        onClick: () -> Unit
    ): AutomaticLedgerChoiceCell {
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(ui.dp(4), ui.dp(5), ui.dp(4), ui.dp(5))
            addView(ImageView(context).apply {
                setImageDrawable(PromptIconDrawable(item.icon, if (selected) ui.blue else ui.secondary, item.iconPngBase64))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(ui.dp(22), ui.dp(22)))
            addView(ui.text(item.label, 12f, if (selected) ui.blue else ui.ink).apply {
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = ui.dp(5)
            })
        }
        return AutomaticLedgerChoiceCell(context, content, ui).apply {
            contentDescription = item.label
            select(selected)
            setOnClickListener { onClick() }
        }
    }

    // Caps a picker viewport so long option lists scroll instead of growing the sheet.
    private fun sizeViewport(
        accountViewport: ScrollView,
        ui: AutomaticLedgerPromptUi,
        viewport: ScrollView,
        count: Int,
        columns: Int,
        rowHeight: Int
    ) {
        // Ceiling division: 11 items in 4 columns gives (11+3)/4 = 3 rows.
        val rows = (count + columns - 1) / columns
        // Category grids add a 6dp gap per row and are capped at 188dp; the account list adds no
        // gap and is capped at 216dp.
        val rowGap = if (viewport === accountViewport) 0 else ui.dp(6)
        val maxHeight = ui.dp(if (viewport === accountViewport) 216 else 188)
        val contentHeight = rows * (rowHeight + rowGap)
        // Example: 11 roots at 58dp in 4 columns need 3×64 = 192dp, so the cap of 188dp applies
        // and the grid scrolls. The cap never drops below one row, and a count of 0 gives a height
        // of 0.
        viewport.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            minOf(contentHeight, maxOf(maxHeight, rowHeight + rowGap))
        )
    }

    /**
     * Below 220dp the sheet hides its handle and tightens its padding, and it also hides the top
     * row while the note has focus. Below a text-scaled height of 360 it hides the amount summary.
     */
    private fun layoutForHeight(
        ui: AutomaticLedgerPromptUi,
        topRow: View,
        noteField: EditText,
        handle: View,
        editor: LinearLayout,
        summary: View,
        availableHeight: Int
    ) {
        val compactHeight = ui.dp(220)
        val compact = availableHeight < compactHeight
        val veryCompact = availableHeight < ui.textHeight(360)
        topRow.visibility = if (compact && noteField.hasFocus()) View.GONE else View.VISIBLE
        handle.visibility = if (compact) View.GONE else View.VISIBLE
        editor.setPadding(ui.dp(20), ui.dp(if (compact) 6 else 10), ui.dp(20), ui.dp(if (compact) 8 else 16))
        summary.visibility = if (veryCompact) View.GONE else View.VISIBLE
    }

    /**
     * Draws an icon from decoded PNG artwork when that is available. Otherwise it draws a stroked
     * vector on a 24-unit grid, chosen by kind.
     */
    class PromptIconDrawable(
        private val kind: String,
        color: Int,
        iconPngBase64: String? = null
    ) : Drawable() {
        /**
         * Bad Base64 throws and is caught here. Data that does not decode as an image gives a null
         * bitmap, so either way the vector shape is drawn.
         */
        private val artwork = iconPngBase64?.let {
            runCatching {
                val bytes = Base64.decode(it, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }.getOrNull()
        }
        private val artworkPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1.9f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        /**
         * Setting the colour invalidates the drawable, so its host redraws with the new tint.
         */
        var color: Int = color
            set(value) {
                field = value
                invalidateSelf()
            }

        override fun draw(canvas: Canvas) {
            artwork?.let {
                // The bitmap is stretched over the whole bounds and the vector path is skipped.
                canvas.drawBitmap(it, null, bounds, artworkPaint)
                return
            }
            // Style and stroke width are reset on every draw because the medical and income-other
            // shapes widen the stroke and the fallback switches to fill.
            // The color's own alpha is scaled by the alpha set on the drawable, which the artwork
            // paint keeps.
            paint.color = color
            paint.alpha = Color.alpha(color) * artworkPaint.alpha / 255
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.9f
            // Example: 18×18 bounds give a scale of 0.75. For non-square bounds the smaller side
            // is used and the icon is anchored at the top-left, not centred.
            val scale = minOf(bounds.width(), bounds.height()) / 24f
            // The translate and scale are undone by restoreToCount, so the caller's canvas is left
            // as it was.
            val checkpoint = canvas.save()
            canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
            canvas.scale(scale, scale)
            when (kind) {
                "shopping" -> {
                    canvas.drawRoundRect(RectF(5f, 8f, 19f, 20f), 2f, 2f, paint)
                    canvas.drawPath(
                        Path().apply {
                            moveTo(8.5f, 9f)
                            cubicTo(8.5f, 3.5f, 15.5f, 3.5f, 15.5f, 9f)
                        },
                        paint
                    )
                }
                "food" -> {
                    canvas.drawPath(
                        Path().apply {
                            moveTo(4f, 10f)
                            cubicTo(4.8f, 16.2f, 8f, 19f, 12f, 19f)
                            cubicTo(16f, 19f, 19.2f, 16.2f, 20f, 10f)
                            close()
                        },
                        paint
                    )
                    canvas.drawLine(4f, 10f, 20f, 10f, paint)
                    canvas.drawPath(
                        Path().apply {
                            moveTo(8f, 7f)
                            cubicTo(7f, 5.8f, 8f, 4.8f, 9f, 4f)
                            moveTo(13f, 7f)
                            cubicTo(12f, 5.8f, 13f, 4.8f, 14f, 4f)
                        },
                        paint
                    )
                }
                "transport" -> {
                    canvas.drawRoundRect(RectF(5f, 4f, 19f, 18f), 2.5f, 2.5f, paint)
                    canvas.drawLine(5f, 9f, 19f, 9f, paint)
                    canvas.drawLine(8f, 18f, 8f, 20f, paint)
                    canvas.drawLine(16f, 18f, 16f, 20f, paint)
                    canvas.drawCircle(8f, 14.5f, .8f, paint)
                    canvas.drawCircle(16f, 14.5f, .8f, paint)
                }
                "account" -> {
                    canvas.drawRoundRect(3f, 6f, 21f, 20f, 3f, 3f, paint)
                    canvas.drawRoundRect(14f, 10f, 22f, 16f, 2f, 2f, paint)
                    canvas.drawLine(6f, 3f, 18f, 3f, paint)
                }
                "no-account" -> {
                    canvas.drawCircle(12f, 12f, 8.5f, paint)
                    canvas.drawLine(6f, 18f, 18f, 6f, paint)
                }
                "chevron-up", "chevron-down" -> {
                    // Down draws both ends at y=9 with the tip at y=15, so it points down; up
                    // swaps the two values.
                    val upper = kind == "chevron-down"
                    val high = if (upper) 9f else 15f
                    val low = if (kind == "chevron-down") 15f else 9f
                    canvas.drawPath(
                        Path().apply {
                            moveTo(6f, high)
                            lineTo(12f, low)
                            lineTo(18f, high)
                        },
                        paint
                    )
                }
                "home" -> {
                    canvas.drawPath(
                        Path().apply {
                            moveTo(3f, 11f)
                            lineTo(12f, 4f)
                            lineTo(21f, 11f)
                            moveTo(5.5f, 9.5f)
                            lineTo(5.5f, 20f)
                            lineTo(18.5f, 20f)
                            lineTo(18.5f, 9.5f)
                            moveTo(10f, 20f)
                            lineTo(10f, 14f)
                            lineTo(14f, 14f)
                            lineTo(14f, 20f)
                        },
                        paint
                    )
                }
                "entertainment" -> {
                    canvas.drawCircle(12f, 12f, 8.5f, paint)
                    canvas.drawPath(
                        Path().apply {
                            moveTo(10f, 8f)
                            lineTo(16f, 12f)
                            lineTo(10f, 16f)
                            close()
                        },
                        paint
                    )
                }
                "medical" -> {
                    canvas.drawRoundRect(RectF(4f, 4f, 20f, 20f), 4f, 4f, paint)
                    // The cross is drawn thicker than the frame; the draw call resets the stroke
                    // width afterwards.
                    paint.strokeWidth = 2.4f
                    canvas.drawLine(12f, 8f, 12f, 16f, paint)
                    canvas.drawLine(8f, 12f, 16f, 12f, paint)
                }
                "education" -> {
                    canvas.drawPath(
                        Path().apply {
                            moveTo(3f, 6f)
                            lineTo(12f, 3f)
                            lineTo(21f, 6f)
                            lineTo(12f, 9f)
                            close()
                            moveTo(6f, 8f)
                            lineTo(6f, 15f)
                            cubicTo(9f, 18f, 15f, 18f, 18f, 15f)
                            lineTo(18f, 8f)
                        },
                        paint
                    )
                    canvas.drawLine(21f, 6f, 21f, 14f, paint)
                }
                "communication" -> {
                    canvas.drawRoundRect(RectF(7f, 2.5f, 17f, 21.5f), 2f, 2f, paint)
                    canvas.drawLine(10f, 5.5f, 14f, 5.5f, paint)
                    canvas.drawCircle(12f, 18.5f, .8f, paint)
                }
                "gift" -> {
                    canvas.drawRoundRect(RectF(4f, 10f, 20f, 20f), 1.5f, 1.5f, paint)
                    canvas.drawRect(3f, 7f, 21f, 11f, paint)
                    canvas.drawLine(12f, 7f, 12f, 20f, paint)
                    canvas.drawPath(
                        Path().apply {
                            moveTo(12f, 7f)
                            cubicTo(8f, 7f, 6.5f, 5.5f, 7.5f, 4.5f)
                            cubicTo(9f, 3f, 11.5f, 5.5f, 12f, 7f)
                            moveTo(12f, 7f)
                            cubicTo(16f, 7f, 17.5f, 5.5f, 16.5f, 4.5f)
                            cubicTo(15f, 3f, 12.5f, 5.5f, 12f, 7f)
                        },
                        paint
                    )
                }
                "travel" -> {
                    canvas.drawRoundRect(RectF(5f, 7f, 19f, 21f), 2f, 2f, paint)
                    canvas.drawPath(
                        Path().apply {
                            moveTo(9f, 7f)
                            lineTo(9f, 4f)
                            lineTo(15f, 4f)
                            lineTo(15f, 7f)
                        },
                        paint
                    )
                    canvas.drawLine(9f, 10f, 9f, 18f, paint)
                    canvas.drawLine(15f, 10f, 15f, 18f, paint)
                }
                "salary" -> {
                    canvas.drawRoundRect(RectF(3f, 6f, 21f, 18f), 2.5f, 2.5f, paint)
                    canvas.drawCircle(12f, 12f, 3f, paint)
                    canvas.drawLine(6f, 9f, 6f, 15f, paint)
                    canvas.drawLine(18f, 9f, 18f, 15f, paint)
                }
                "parttime" -> {
                    canvas.drawRoundRect(RectF(3f, 7f, 21f, 19f), 2f, 2f, paint)
                    canvas.drawPath(
                        Path().apply {
                            moveTo(9f, 7f)
                            lineTo(9f, 4.5f)
                            lineTo(15f, 4.5f)
                            lineTo(15f, 7f)
                        },
                        paint
                    )
                    canvas.drawLine(3f, 12f, 21f, 12f, paint)
                    canvas.drawLine(12f, 11f, 12f, 14f, paint)
                }
                "bonus" -> canvas.drawPath(
                    Path().apply {
                        moveTo(12f, 3.5f)
                        lineTo(14.6f, 8.8f)
                        lineTo(20.5f, 9.7f)
                        lineTo(16.2f, 13.8f)
                        lineTo(17.2f, 19.7f)
                        lineTo(12f, 17f)
                        lineTo(6.8f, 19.7f)
                        lineTo(7.8f, 13.8f)
                        lineTo(3.5f, 9.7f)
                        lineTo(9.4f, 8.8f)
                        close()
                    },
                    paint
                )
                "investment" -> canvas.drawPath(
                    Path().apply {
                        moveTo(4f, 18f)
                        lineTo(9f, 13f)
                        lineTo(13f, 16f)
                        lineTo(20f, 7f)
                        moveTo(15f, 7f)
                        lineTo(20f, 7f)
                        lineTo(20f, 12f)
                    },
                    paint
                )
                "income-other" -> {
                    canvas.drawCircle(12f, 12f, 8.5f, paint)
                    paint.strokeWidth = 2.2f
                    canvas.drawLine(12f, 8f, 12f, 16f, paint)
                    canvas.drawLine(8f, 12f, 16f, 12f, paint)
                }
                else -> {
                    // Kinds with no shape of their own, including "other", are drawn as three
                    // filled dots.
                    paint.style = Paint.Style.FILL
                    canvas.drawCircle(6f, 12f, 1.6f, paint)
                    canvas.drawCircle(12f, 12f, 1.6f, paint)
                    canvas.drawCircle(18f, 12f, 1.6f, paint)
                }
            }
            canvas.restoreToCount(checkpoint)
        }

        /**
         * artworkPaint.alpha keeps the drawable's alpha, which draw later uses to scale the vector
         * colour's own alpha.
         */
        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
            artworkPaint.alpha = alpha
            invalidateSelf()
        }

        /**
         * The colour filter applies only to the vector paint, so PNG artwork draws without it.
         */
        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
            invalidateSelf()
        }

        /**
         * Reported as translucent because both the artwork and the strokes can leave transparent
         * pixels.
         */
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    /**
     * Built-in expense roots, used when no imported categories parse. "expense-other" is the id
     * that defaultCategoryForEditor and prepareDraft fall back to.
     */
    private val expenseCategories = listOf(
        AutomaticLedgerPromptCategory("expense-food", "餐饮", "food"),
        AutomaticLedgerPromptCategory("expense-transport", "交通", "transport"),
        AutomaticLedgerPromptCategory("expense-shopping", "购物", "shopping"),
        AutomaticLedgerPromptCategory("expense-home", "居住", "home"),
        AutomaticLedgerPromptCategory("expense-entertainment", "娱乐", "entertainment"),
        AutomaticLedgerPromptCategory("expense-medical", "医疗", "medical"),
        AutomaticLedgerPromptCategory("expense-education", "教育", "education"),
        AutomaticLedgerPromptCategory("expense-communication", "通讯", "communication"),
        AutomaticLedgerPromptCategory("expense-social", "人情", "gift"),
        AutomaticLedgerPromptCategory("expense-travel", "旅行", "travel"),
        AutomaticLedgerPromptCategory("expense-other", "其他", "other")
    )

    /**
     * Built-in income roots; "income-other" is the income fallback id.
     */
    private val incomeCategories = listOf(
        AutomaticLedgerPromptCategory("income-salary", "工资", "salary"),
        AutomaticLedgerPromptCategory("income-parttime", "兼职", "parttime"),
        AutomaticLedgerPromptCategory("income-bonus", "奖金", "bonus"),
        AutomaticLedgerPromptCategory("income-investment", "理财", "investment"),
        AutomaticLedgerPromptCategory("income-other", "其他收入", "income-other")
    )

    /**
     * Built-in children keyed by root id, used only when imported categories are absent. Each
     * child reuses its root's icon kind.
     */
    private val subcategories = mapOf(
        "expense-food" to listOf(
            AutomaticLedgerPromptCategory("expense-food-breakfast", "早餐", "food"),
            AutomaticLedgerPromptCategory("expense-food-lunch", "午餐", "food"),
            AutomaticLedgerPromptCategory("expense-food-dinner", "晚餐", "food"),
            AutomaticLedgerPromptCategory("expense-food-delivery", "外卖", "food"),
            AutomaticLedgerPromptCategory("expense-food-drink", "饮品", "food"),
            AutomaticLedgerPromptCategory("expense-food-snack", "零食", "food"),
            AutomaticLedgerPromptCategory("expense-food-grocery", "买菜", "food"),
            AutomaticLedgerPromptCategory("expense-food-other", "其他餐饮", "food")
        ),
        "expense-transport" to listOf(
            AutomaticLedgerPromptCategory("expense-transport-public", "公交地铁", "transport"),
            AutomaticLedgerPromptCategory("expense-transport-taxi", "打车", "transport"),
            AutomaticLedgerPromptCategory("expense-transport-fuel", "加油充电", "transport"),
            AutomaticLedgerPromptCategory("expense-transport-parking", "停车过路", "transport"),
            AutomaticLedgerPromptCategory("expense-transport-train", "高铁火车", "transport"),
            AutomaticLedgerPromptCategory("expense-transport-flight", "机票", "transport"),
            AutomaticLedgerPromptCategory("expense-transport-motorcycle", "摩托车", "transport"),
            AutomaticLedgerPromptCategory("expense-transport-maintenance", "维修保养", "transport"),
            AutomaticLedgerPromptCategory("expense-transport-other", "其他交通", "transport")
        ),
        "expense-shopping" to listOf(
            AutomaticLedgerPromptCategory("expense-shopping-clothes", "衣服鞋包", "shopping"),
            AutomaticLedgerPromptCategory("expense-shopping-daily", "日用百货", "shopping"),
            AutomaticLedgerPromptCategory("expense-shopping-digital", "数码家电", "shopping"),
            AutomaticLedgerPromptCategory("expense-shopping-beauty", "美妆护理", "shopping")
        ),
        "expense-home" to listOf(
            AutomaticLedgerPromptCategory("expense-home-rent", "房租房贷", "home"),
            AutomaticLedgerPromptCategory("expense-home-utilities", "水电燃气", "home"),
            AutomaticLedgerPromptCategory("expense-home-property", "物业维修", "home"),
            AutomaticLedgerPromptCategory("expense-home-furniture", "家具家装", "home")
        ),
        "expense-entertainment" to listOf(
            AutomaticLedgerPromptCategory("expense-entertainment-movie", "电影演出", "entertainment"),
            AutomaticLedgerPromptCategory("expense-entertainment-game", "游戏", "entertainment"),
            AutomaticLedgerPromptCategory("expense-entertainment-sport", "运动健身", "entertainment"),
            AutomaticLedgerPromptCategory("expense-entertainment-subscription", "会员订阅", "entertainment")
        ),
        "expense-medical" to listOf(
            AutomaticLedgerPromptCategory("expense-medical-0", "药品", "medical"),
            AutomaticLedgerPromptCategory("expense-medical-1", "门诊", "medical"),
            AutomaticLedgerPromptCategory("expense-medical-2", "住院", "medical"),
            AutomaticLedgerPromptCategory("expense-medical-3", "体检", "medical"),
            AutomaticLedgerPromptCategory("expense-medical-4", "医保", "medical"),
            AutomaticLedgerPromptCategory("expense-medical-5", "其他医疗", "medical")
        ),
        "expense-education" to listOf(
            AutomaticLedgerPromptCategory("expense-education-0", "学费", "education"),
            AutomaticLedgerPromptCategory("expense-education-1", "书籍", "education"),
            AutomaticLedgerPromptCategory("expense-education-2", "课程", "education"),
            AutomaticLedgerPromptCategory("expense-education-3", "考试", "education"),
            AutomaticLedgerPromptCategory("expense-education-4", "文具", "education"),
            AutomaticLedgerPromptCategory("expense-education-5", "其他教育", "education")
        ),
        "expense-communication" to listOf(
            AutomaticLedgerPromptCategory("expense-communication-0", "话费", "communication"),
            AutomaticLedgerPromptCategory("expense-communication-1", "宽带", "communication"),
            AutomaticLedgerPromptCategory("expense-communication-2", "手机", "communication"),
            AutomaticLedgerPromptCategory("expense-communication-3", "数码服务", "communication"),
            AutomaticLedgerPromptCategory("expense-communication-4", "邮寄快递", "communication")
        ),
        "expense-social" to listOf(
            AutomaticLedgerPromptCategory("expense-social-0", "红包", "gift"),
            AutomaticLedgerPromptCategory("expense-social-1", "礼物", "gift"),
            AutomaticLedgerPromptCategory("expense-social-2", "请客", "gift"),
            AutomaticLedgerPromptCategory("expense-social-3", "孝敬长辈", "gift"),
            AutomaticLedgerPromptCategory("expense-social-4", "慈善捐赠", "gift")
        ),
        "expense-travel" to listOf(
            AutomaticLedgerPromptCategory("expense-travel-0", "住宿", "travel"),
            AutomaticLedgerPromptCategory("expense-travel-1", "门票", "travel"),
            AutomaticLedgerPromptCategory("expense-travel-2", "当地交通", "travel"),
            AutomaticLedgerPromptCategory("expense-travel-3", "旅行餐饮", "travel"),
            AutomaticLedgerPromptCategory("expense-travel-4", "纪念品", "travel")
        ),
        "expense-other" to listOf(
            AutomaticLedgerPromptCategory("expense-other-0", "未分类", "other"),
            AutomaticLedgerPromptCategory("expense-other-1", "转账", "other"),
            AutomaticLedgerPromptCategory("expense-other-2", "红包", "other"),
            AutomaticLedgerPromptCategory("expense-other-3", "退款退回", "other"),
            AutomaticLedgerPromptCategory("expense-other-4", "手续费", "other"),
            AutomaticLedgerPromptCategory("expense-other-5", "借出还款", "other")
        ),
        "income-salary" to listOf(
            AutomaticLedgerPromptCategory("income-salary-0", "基本工资", "salary"),
            AutomaticLedgerPromptCategory("income-salary-1", "补贴", "salary"),
            AutomaticLedgerPromptCategory("income-salary-2", "加班费", "salary")
        ),
        "income-parttime" to listOf(
            AutomaticLedgerPromptCategory("income-parttime-0", "兼职收入", "parttime"),
            AutomaticLedgerPromptCategory("income-parttime-1", "稿费", "parttime"),
            AutomaticLedgerPromptCategory("income-parttime-2", "劳务费", "parttime")
        ),
        "income-bonus" to listOf(
            AutomaticLedgerPromptCategory("income-bonus-0", "绩效奖金", "bonus"),
            AutomaticLedgerPromptCategory("income-bonus-1", "年终奖", "bonus"),
            AutomaticLedgerPromptCategory("income-bonus-2", "其他奖金", "bonus")
        ),
        "income-investment" to listOf(
            AutomaticLedgerPromptCategory("income-investment-0", "利息", "investment"),
            AutomaticLedgerPromptCategory("income-investment-1", "基金股票", "investment"),
            AutomaticLedgerPromptCategory("income-investment-2", "租金", "investment"),
            AutomaticLedgerPromptCategory("income-investment-3", "其他理财", "investment")
        ),
        "income-other" to listOf(
            AutomaticLedgerPromptCategory("income-other-0", "报销", "income-other"),
            AutomaticLedgerPromptCategory("income-other-1", "退款", "income-other"),
            AutomaticLedgerPromptCategory("income-other-2", "红包", "income-other"),
            AutomaticLedgerPromptCategory("income-other-3", "其他收入", "income-other")
        )
    )
}
