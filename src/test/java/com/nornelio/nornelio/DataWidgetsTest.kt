package com.nornelio.nornelio

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.json.JSONArray
import org.json.JSONObject

/** The kinds that read data sets of their own: data saved as Dart saves it, read back from the widget's views. */
@RunWith(RobolectricTestRunner::class)
class DataWidgetsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity.flutterEngine!!)
    private val manager = shadowOf(AppWidgetManager.getInstance(activity))

    private val placed = HashMap<Int, String>()
    private fun place(provider: Class<out AppWidgetProvider>, layout: Int): Int = manager.createWidget(provider, layout).also {
        placed[it] = provider.simpleName.removeSuffix("WidgetProvider").replace(Regex("(?<=.)([A-Z])"), "_$1").lowercase()
    }

    /** Saves [data] through nornelio/app as Dart does, then gives the placed widget's view. */
    private fun show(widgetId: Int, data: Map<String, Any?>): View {
        val prefs = activity.getSharedPreferences("nornelio_home_widgets", 0).edit()
        data.forEach { (k, v) -> if (v is List<*>) prefs.putString(k, v.joinToString("\u001F")) else prefs.putString(k, v as String?) }
        prefs.commit()
        placed.forEach { (id, kind) -> AppWidgetManager.getInstance(activity).updateAppWidget(id, dataWidgetViews(activity, activity.getSharedPreferences("nornelio_home_widgets", 0), kind, id)) }
        return manager.getViewFor(widgetId)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }
    private fun View.progress(id: Int) = findViewById<ProgressBar>(id).progress
    private fun json(vararg pairs: Pair<String, Any?>) = JSONObject(pairs.toMap()).toString()
    private fun jsonList(vararg items: Map<String, Any?>) = JSONArray(items.map { JSONObject(it) }).toString()

    @Test
    fun financeShowsTotalsAndTransactions() {
        val square = place(FinanceSquareWidgetProvider::class.java, R.layout.widget_finance_square)
        val wide = place(FinanceWideWidgetProvider::class.java, R.layout.widget_finance_wide)
        val data = mapOf(
            "financeExpense" to "1,234.50",
            "financeIncome" to "8,000.00",
            "financeTransactions" to jsonList(mapOf("name" to "午饭", "amount" to "-32.00"), mapOf("name" to "工资", "amount" to "+8000.00", "income" to true)),
        )
        show(square, data)
        val view = manager.getViewFor(wide)
        assertEquals("1,234.50", view.text(R.id.widget_expense))
        assertEquals("8,000.00", view.text(R.id.widget_income))
        assertEquals(listOf("午饭", "-32.00", "工资", "+8000.00", null), listOf(view.text(R.id.widget_tx_name_1), view.text(R.id.widget_tx_amount_1), view.text(R.id.widget_tx_name_2), view.text(R.id.widget_tx_amount_2), view.text(R.id.widget_tx_name_3)))
        assertEquals(activity.getColor(R.color.widget_income), view.findViewById<TextView>(R.id.widget_tx_amount_2).currentTextColor)
        assertEquals("工资", manager.getViewFor(square).text(R.id.widget_tx_name_2))
    }
}
