/*
 * Gives a recent task's id: taskId on Android Q and later, the deprecated id on older releases.
 */
package com.nornelio.nornelio

import android.app.ActivityManager
import android.os.Build

fun ActivityManager.RecentTaskInfo.nornelioTaskId(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) taskId else {
        @Suppress("DEPRECATION")
        id
    }
