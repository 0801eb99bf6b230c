/*
 * Pairs the review settings JSON with the habits still pending review.
 */
package com.nornelio.nornelio

import org.json.JSONObject

internal data class HabitReviewState(val config: JSONObject, val pending: List<ReviewHabit>)
