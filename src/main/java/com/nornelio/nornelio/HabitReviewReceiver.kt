/*
 * Handles habit review broadcasts on a background thread. The review action delivers a review, and
 * any other action schedules the next one. goAsync keeps the broadcast open until finish runs,
 * even after a failure.
 */
package com.nornelio.nornelio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class HabitReviewReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		val pendingResult = goAsync()
		Thread {
			try {
				if (intent.action == "nornelio.HABIT_REVIEW") {
					HabitReviewScheduler.deliver(context)
				} else {
					HabitReviewScheduler.scheduleNext(context)
				}
			} catch (error: Exception) {
				Log.w("HabitReview", "Unable to deliver or restore review", error)
			} finally {
				pendingResult.finish()
			}
		}.start()
	}
}
