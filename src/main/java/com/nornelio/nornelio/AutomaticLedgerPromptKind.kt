/*
 * Names the two prompt kinds the request gate arbitrates between.
 */
package com.nornelio.nornelio

internal enum class AutomaticLedgerPromptKind { duplicate, annotation }
