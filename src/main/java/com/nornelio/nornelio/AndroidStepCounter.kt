/*
 * Reads the device's cumulative step counter once and turns the reading into today's step count.
 * readToday checks the activity permission and the sensor, registers a listener and arms a
 * three-second timeout on the main looper. Whichever comes first, an event or the timeout,
 * completes the callback exactly once and unregisters both. The rounded reading is merged with the
 * per-day state stored in private preferences through StepCounterAccumulator, and the new state is
 * written back.
 */
package com.nornelio.nornelio

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong

internal object AndroidStepCounter {
    private const val PREFERENCES = "nornelio_step_sensor"
    private const val TIMEOUT_MILLIS = 3_000L

    @SuppressLint("MissingPermission")
    fun readToday(context: Context, callback: (Result<Map<String, Any>>) -> Unit) {
        // Activity recognition is a runtime permission only from Android 10, so older versions
        // skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACTIVITY_RECOGNITION,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            callback(Result.failure(StepCounterException("permission_denied")))
            return
        }
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = manager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        if (manager == null || sensor == null) {
            callback(Result.failure(StepCounterException("source_unavailable")))
            return
        }
        val handler = Handler(Looper.getMainLooper())
        var completed = false
        // Declared before the listener because the listener calls it; it is assigned before
        // registration, so no event finds it unset.
        lateinit var finish: (Result<Map<String, Any>>) -> Unit
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // A missing or non-finite first value completes with invalid_sensor_value before
                // any stored state is touched.
                val reading = event.values.firstOrNull()?.toDouble()
                if (reading == null || !reading.isFinite()) {
                    finish(Result.failure(StepCounterException("invalid_sensor_value")))
                    return
                }
                val state = updateState(context, reading.roundToLong())
                // Steps are clamped to Int.MAX_VALUE before narrowing, so a huge count cannot wrap
                // negative.
                finish(
                    Result.success(
                        mapOf(
                            "steps" to state.todaySteps.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                            "source" to "deviceSensor",
                            "baselineCreated" to state.baselineCreated,
                        ),
                    ),
                )
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        finish = { result ->
            if (!completed) {
                completed = true
                handler.removeCallbacksAndMessages(listener)
                manager.unregisterListener(listener)
                callback(result)
            }
        }
        if (!manager.registerListener(
                listener,
                sensor,
                SensorManager.SENSOR_DELAY_NORMAL,
            )
        ) {
            // Nothing is registered or posted yet, so the callback is called directly rather than
            // through finish.
            callback(Result.failure(StepCounterException("source_unavailable")))
            return
        }
        handler.postAtTime(
            { finish(Result.failure(StepCounterException("sensor_timeout"))) },
            listener,
            SystemClock.uptimeMillis() + TIMEOUT_MILLIS,
        )
    }

    private fun updateState(context: Context, reading: Long): StepCounterState {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // The day key uses the default time zone, with Locale.US keeping the digits ASCII.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Missing anchor and lastReading default to the current reading and missing counts to
        // zero, while a missing date is passed as null.
        val state = StepCounterAccumulator.update(
            date = date,
            reading = reading,
            storedDate = preferences.getString("date", null),
            storedAnchor = preferences.getLong("anchor", reading),
            storedBaseSteps = preferences.getLong("baseSteps", 0L),
            storedLastReading = preferences.getLong("lastReading", reading),
            storedTodaySteps = preferences.getLong("todaySteps", 0L),
        )
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        preferences.edit()
            .putString("date", state.date)
            .putLong("anchor", state.anchor)
            .putLong("baseSteps", state.baseSteps)
            .putLong("lastReading", state.lastReading)
            .putLong("todaySteps", state.todaySteps)
            .apply()
        return state
    }
}
