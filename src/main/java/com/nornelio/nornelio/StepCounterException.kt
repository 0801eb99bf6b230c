/*
 * Exception whose reason string is also its message.
 */
package com.nornelio.nornelio

internal class StepCounterException(val reason: String) : Exception(reason)
