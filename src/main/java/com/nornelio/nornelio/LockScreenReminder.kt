package com.nornelio.nornelio

/** The reminder the lock-screen todos notification shows above the todos. */
data class LockScreenReminder(val title: String, val body: String)
