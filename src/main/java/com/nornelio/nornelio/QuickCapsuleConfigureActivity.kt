/*
 * Lets the user choose which configured quick capsule a newly placed quick capsule widget shows.
 * The capsules are read as a JSON array from widget preferences, and the choice is bound through
 * NornelioWidgetProvider.bindQuickCapsule. The top-level helpers parse that array, pick the bound
 * capsule and choose its summary text.
 */
package com.nornelio.nornelio

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

class QuickCapsuleConfigureActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // 对话框主题跟随系统深浅色模式。
        val nightMode = resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        // The theme must be set before super.onCreate for the dialog to use it.
        setTheme(
            if (nightMode) android.R.style.Theme_Material_Dialog_Alert
            else android.R.style.Theme_Material_Light_Dialog_Alert,
        )
        super.onCreate(savedInstanceState)
        // 放弃选择时不能把新实例作为残留小组件保留。
        setResult(Activity.RESULT_CANCELED)
        val appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        )
        val info = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId)
        // Any id not owned by QuickCapsuleWidgetProvider, including an invalid id with null info,
        // finishes the activity with the canceled result.
        if (info?.provider?.className != QuickCapsuleWidgetProvider::class.java.name) {
            finish()
            return
        }

        val preferences = getSharedPreferences("nornelio_home_widgets", MODE_PRIVATE)
        val capsules = quickCapsuleChoices(preferences.getString("quickCapsules", "[]"))
        val builder = AlertDialog.Builder(this).setTitle("选择快捷胶囊")
        // With no capsules, the button opens MainActivity on the widget settings, and the result
        // stays canceled.
        if (capsules.isEmpty()) {
            builder.setMessage("先在慢慢记的「桌面小组件 → 快捷胶囊」里创建配置，再添加到桌面。")
                .setPositiveButton("打开配置") { _, _ ->
                    val configure = Intent(this, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        putExtra("homeWidgetKind", "quick_capsule")
                    }
                    startActivity(configure)
                    finish()
                }
        } else {
            // Capsules without a title share the default label.
            val labels = capsules.map { it.optString("title", "快捷胶囊") }.toTypedArray()
            builder.setItems(labels) { _, which ->
                val id = capsules[which].getString("id")
                // The binding is stored before RESULT_OK tells the launcher to keep the widget.
                NornelioWidgetProvider.bindQuickCapsule(this, appWidgetId, id)
                setResult(
                    Activity.RESULT_OK,
                    Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),
                )
                finish()
            }
        }
        // Cancel and back both finish with the RESULT_CANCELED set earlier.
        builder.setNegativeButton("取消") { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

}

/**
 * Null input reads as an empty array and malformed JSON gives an empty list. Non-object entries
 * and blank ids are dropped: [{"id":"a"},1,{"id":""}] keeps only a.
 */
fun quickCapsuleChoices(json: String?): List<JSONObject> = runCatching {
    val array = JSONArray(json ?: "[]")
    (0 until array.length()).mapNotNull(array::optJSONObject)
        .filter { it.optString("id").isNotBlank() }
}.getOrDefault(emptyList())

/**
 * A null boundId falls back to the first capsule; an id that is not found gives null.
 */
fun selectedQuickCapsule(json: String?, boundId: String?): JSONObject? =
    quickCapsuleChoices(json).let { capsules ->
        if (boundId == null) capsules.firstOrNull()
        else capsules.firstOrNull { it.optString("id") == boundId }
    }

/**
 * The stored summary is kept for finance template actions, blank summaries, the disabled-feature
 * text or a snapshot taken today. Otherwise a stale summary gives way to a generic prompt for its
 * kind, and unknown kinds keep the summary.
 */
fun quickCapsuleDisplaySummary(capsule: JSONObject, today: String): String {
    val summary = capsule.optString("summary")
    val action = capsule.optString("action")
    if (action.startsWith("create_finance_template:")) return summary
    if (
        summary.isBlank() || summary == "功能已关闭" ||
        capsule.optString("snapshotDate") == today
    ) return summary
    return when (capsule.optString("kind")) {
        "diary", "moment" -> "留住今天的一点感受"
        "finance" -> "查看今日收支"
        "habit" -> "查看今日打卡"
        "reminder" -> "查看今日待办"
        "timetable" -> "查看今日课程"
        else -> summary
    }
}
