/*
 * Sets up diagnostic logging when the process starts and tracks which activity, if any, is
 * currently resumed, so code in this package can ask whether the app is in the foreground. A
 * lifecycle callback stores a weak reference on resume and drops it on pause, and logs each
 * transition through DiagnosticLog with a throttle.
 */
package com.nornelio.nornelio

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

class NornelioApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        DiagnosticLog.initialize(this)
        registerActivityLifecycleCallbacks(
            object : ActivityLifecycleCallbacks {
                override fun onActivityResumed(activity: Activity) {
                    foregroundActivity = WeakReference(activity)
                    DiagnosticLog.recordAccessibility("activity_resumed", minIntervalMs = FOREGROUND_LOG_INTERVAL_MS)
                }
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
                override fun onActivityStarted(activity: Activity) = Unit
                override fun onActivityPaused(activity: Activity) {
                    // The reference is cleared only when the paused activity is the stored one, so
                    // a pause from a different activity leaves the current record in place.
                    if (foregroundActivity?.get() === activity) foregroundActivity = null
                    DiagnosticLog.recordAccessibility("activity_paused", minIntervalMs = FOREGROUND_LOG_INTERVAL_MS)
                }
                override fun onActivityStopped(activity: Activity) = Unit
                override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
                override fun onActivityDestroyed(activity: Activity) = Unit
            },
        )
    }

    companion object {
        /**
         * Resume and pause are each recorded at most once in this many milliseconds.
         */
        private const val FOREGROUND_LOG_INTERVAL_MS = 10_000L
        /**
         * Being weak, the stored reference does not keep an activity alive, and isInForeground
         * also turns false once that activity is collected.
         */
        private var foregroundActivity: WeakReference<Activity>? = null
        internal fun isInForeground() = foregroundActivity?.get() != null
    }
}
