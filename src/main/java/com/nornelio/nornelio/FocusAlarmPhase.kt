/*
 * Models one timed focus phase and chains phases from a JSON config: next derives the following
 * phase, advanceTo replays that chain up to a given time, and overlayState turns the result into
 * display values. writeTo and read store and load the same three fields in a config object.
 */
package com.nornelio.nornelio

import org.json.JSONObject

internal data class FocusAlarmPhase(val phase: String, val endsAt: Long, val cycle: Int) {
  fun next(config: JSONObject): FocusAlarmPhase? {
    if (phase == "work" && config.optString("workflow") == "countdown") return null
    if (!config.optBoolean(
        if (phase == "work") "autoStartBreaks" else "autoStartWork",
      )
    ) {
      return null
    }

    // Counts finished work sessions, and a long break resets the count, e.g. cycle 3 becomes 4
    // after a work phase.
    val nextCompleted = when (phase) {
      "work" -> cycle + 1
      "longBreak" -> 0
      else -> cycle
    }
    val nextPhase = if (phase == "work") {
      if (nextCompleted >= config.optInt("sessionsBeforeLongBreak", 4)) "longBreak" else "shortBreak"
    } else {
      "work"
    }
    val seconds = config.getInt("${nextPhase}Seconds").coerceAtLeast(1)
    // Chains from the previous end time, not the current time, so missed phases line up back to
    // back.
    return FocusAlarmPhase(nextPhase, endsAt + seconds * 1_000L, nextCompleted)
  }

  // Returns the phase running at `now` (null if none) and the last phase that had already ended.
  fun advanceTo(now: Long, config: JSONObject): Pair<FocusAlarmPhase?, FocusAlarmPhase?> {
    var current: FocusAlarmPhase? = this
    var lastCompleted: FocusAlarmPhase? = null
    while (current != null && current.endsAt <= now) {
      lastCompleted = current
      current = current.next(config)
    }
    return current to lastCompleted
  }

  fun overlayState(now: Long, config: JSONObject): Map<String, Any?> {
    val (active, completed) = advanceTo(now, config)
    val displayedPhase = active?.phase
      ?: if (completed?.phase == "work" && config.optString("workflow") != "countdown") {
        // With no running phase after a finished work phase, shows the break that next would have
        // started.
        if ((completed.cycle + 1) >= config.optInt("sessionsBeforeLongBreak", 4)) {
          "longBreak"
        } else {
          "shortBreak"
        }
      } else {
        "work"
      }

    return mapOf(
      "phase" to displayedPhase,
      "running" to (active != null),
      "endsAt" to active?.endsAt,
      "remainingSeconds" to if (active != null) {
        (((active.endsAt - now) + 999) / 1_000).coerceAtLeast(0).toInt()
      } else {
        // An idle phase shows its full configured length.
        config.getInt("${displayedPhase}Seconds")
      },
    )
  }

  fun writeTo(config: JSONObject) {
    config
      .put("phase", phase)
      .put("endsAt", endsAt)
      .put("completedInCycle", cycle)
  }

  companion object {
    fun read(config: JSONObject) =
      FocusAlarmPhase(
        phase = config.getString("phase"),
        endsAt = config.getLong("endsAt"),
        cycle = config.optInt("completedInCycle"),
      )
  }
}
