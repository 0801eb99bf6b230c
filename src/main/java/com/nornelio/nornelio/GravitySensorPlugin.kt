/*
 * Bridges the accelerometer to a Flutter event stream. All registration goes through update(),
 * which always unregisters first. It registers again only while the host is in the foreground, a
 * listener is attached and a sensor was found. onListen, onCancel, setForeground and dispose each
 * change one of those conditions and then call update. Each reading is scaled to g and rotated to
 * match the screen before it is sent.
 */
package com.nornelio.nornelio

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

/**
 * Streams [x, y, z] in units of g on "nornelio/gravity", with x and y rotated into the display
 * frame.
 */
class GravitySensorPlugin(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : EventChannel.StreamHandler, SensorEventListener {
    /**
     * Lazy, so the SensorManager is fetched only when first needed.
     */
    private val manager: SensorManager by lazy {
        activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }
    private val channel = EventChannel(messenger, "nornelio/gravity")

    private var sink: EventChannel.EventSink? = null
    private var sensor: Sensor? = null
    /**
     * Records whether this listener is attached, so update unregisters only when needed.
     */
    private var registered = false
    /**
     * Starts as true, and the host flips it through setForeground.
     */
    private var foreground = true

    init {
        channel.setStreamHandler(this)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // Without consent the stream gets an error, and no sensor is looked up or registered.
        if (!PrivacyConsent.isAccepted(activity)) {
            events.error(
                "privacy_consent_required",
                "请先阅读并同意隐私政策",
                null,
            )
            return
        }

        // update() replaces any existing registration, so repeated listens
        // do not accumulate duplicate listeners.
        sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        sink = events
        // With no accelerometer, update would register nothing, so the stream ends with an error
        // instead.
        if (sensor == null) {
            events.error(
                "sensor_unavailable",
                "此设备不支持重力感应，可用手指拨动物件",
                null,
            )
            return
        }
        update()
    }

    override fun onCancel(arguments: Any?) {
        sink = null
        update()
    }

    fun setForeground(value: Boolean) {
        foreground = value
        update()
    }

    private fun update() {
        if (registered) {
            manager.unregisterListener(this)
            registered = false
        }
        val currentSensor = sensor
        if (foreground && sink != null && currentSensor != null) {
            // Sampling period in microseconds (~30 Hz).
            manager.registerListener(this, currentSensor, 33_333)
            registered = true
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Drops readings that arrive after the host has gone to the background.
        if (!foreground) return
        // Dividing by standard gravity turns m/s² into g. A device lying flat reports about 9.81
        // on z, giving az ≈ -1.0.
        val gravity = SensorManager.STANDARD_GRAVITY
        val ax = -event.values[0].toDouble() / gravity
        val ay = event.values[1].toDouble() / gravity
        val az = -event.values[2].toDouble() / gravity

        // Accelerometer axes follow the device frame; rotate them into the
        // current display frame.
        val (x, y) = when (@Suppress("DEPRECATION") activity.windowManager.defaultDisplay.rotation) {
            // For example, at 90° rotation, ax = 0.5 and ay = 0.2 become x = 0.2 and y = -0.5.
            android.view.Surface.ROTATION_90 -> ay to -ax
            android.view.Surface.ROTATION_180 -> -ax to -ay
            android.view.Surface.ROTATION_270 -> -ay to ax
            else -> ax to ay
        }
        sink?.success(listOf(x, y, az))
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    fun dispose() {
        sink = null
        update()
        // Detaching the handler stops later Flutter listen and cancel calls from reaching this
        // instance.
        channel.setStreamHandler(null)
    }
}
