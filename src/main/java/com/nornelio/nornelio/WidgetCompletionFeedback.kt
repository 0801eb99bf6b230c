/*
 * Gives sound and vibration feedback for widget actions, each gated by a boolean in the
 * "nornelio_home_widgets" preferences that defaults to on. play handles a fresh completion with
 * the chime and then vibration, while interaction can be called alone for haptics only. The
 * current chime is kept in a shared field, so a new chime stops the previous one, and a task on
 * the main looper stops it after three seconds. Failures in sound or vibration are caught and
 * logged, not thrown.
 */
package com.nornelio.nornelio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

object WidgetCompletionFeedback {
    fun play(context: Context, completedNow: Boolean) {
        // Nothing plays unless this call actually completed something.
        if (!completedNow) return

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(SOUND_ENABLED_KEY, true)) playSound(context)
        interaction(context)
    }

    fun interaction(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(HAPTICS_ENABLED_KEY, true)) vibrate(context)
    }

    private fun playSound(context: Context) {
        runCatching {
            val audioManager = context.getSystemService(AudioManager::class.java)
            // A silent or vibrate ringer mode, or a missing audio manager (null compares unequal),
            // returns from playSound without a chime.
            if (audioManager?.ringerMode != AudioManager.RINGER_MODE_NORMAL) return

            // Stops a chime still running from an earlier completion, so quick completions do not
            // overlap.
            completionRingtone?.stop()
            val ringtone = RingtoneManager.getRingtone(
                context,
                Uri.parse("android.resource://${context.packageName}/${R.raw.clear_success_chime}"),
            )
            if (ringtone == null) return
            completionRingtone = ringtone
            ringtone.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            ringtone.play()
            // The delayed stop acts only if this ringtone is still the current one; if a later
            // chime replaced it, that chime's own delayed task stops it instead.
            Handler(Looper.getMainLooper()).postDelayed({
                if (completionRingtone === ringtone) {
                    ringtone.stop()
                    completionRingtone = null
                }
            }, SOUND_STOP_MILLIS)
        }.onFailure {
            Log.w("NornelioWidgetFeedback", "Unable to play widget completion sound", it)
        }
    }

    private fun vibrate(context: Context) {
        runCatching {
            // Uses the default vibrator from VibratorManager on API 31 and above and the older
            // vibrator service below; a null vibrator returns without vibrating.
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            } ?: return

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(VIBRATION_MILLIS, VibrationEffect.DEFAULT_AMPLITUDE),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build(),
                )
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(VIBRATION_MILLIS)
            }
        }.onFailure {
            Log.w("NornelioWidgetFeedback", "Unable to vibrate for widget completion", it)
        }
    }

    /**
     * Chime started most recently, or null once its delayed stop has run.
     */
    private var completionRingtone: Ringtone? = null

    private const val PREFS = "nornelio_home_widgets"
    const val SOUND_ENABLED_KEY = "widgetCompletionSoundEnabled"
    const val HAPTICS_ENABLED_KEY = "widgetHapticsEnabled"
    private const val VIBRATION_MILLIS = 35L
    private const val SOUND_STOP_MILLIS = 3_000L
}
