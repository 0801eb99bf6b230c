package com.nornelio.nornelio

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * Knocks the wooden fish every WoodenFishWidget.interval while woodenFishAutoRunning is set;
 * WoodenFishWidget.stop ends it.
 */
class WoodenFishWidgetService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            WoodenFishWidget.knock(this@WoodenFishWidgetService)
            handler.postDelayed(this, WoodenFishWidget.interval(this@WoodenFishWidgetService))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handler.removeCallbacks(tick)
        WoodenFishWidget.prefs(this).edit().putBoolean("woodenFishAutoRunning", true).commit()
        NornelioWidgetProvider.refreshWoodenFish(this)
        handler.post(tick)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        // Stopped by the system too: the widget stops showing a run that no longer knocks.
        WoodenFishWidget.stop(this)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
