// Replacement for the patched database plugin's open diagnostics, which no registry serves; see README.
// It reports on opening the app's databases/nornelio.db as JSON.
package com.tekartik.sqflite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject

object DatabaseOpenDiagnostics {
    fun report(context: Context): String {
        val file = context.getDatabasePath("nornelio.db")
        val json = JSONObject().put("path", file.absolutePath).put("exists", file.isFile).put("size", file.length())
        if (!file.isFile) return json.toString(2)
        try {
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use {
                json.put("opens", true).put("userVersion", it.version)
            }
        } catch (error: Exception) {
            json.put("opens", false).put("error", error.toString())
        }
        return json.toString(2)
    }
}
