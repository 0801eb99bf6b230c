/*
 * Tracks which prompt kind is waiting to be attached and which is shown. Each accepted request
 * gets a generation token, and any later request or invalidation makes that token stale. Every
 * member is synchronized, so a background requester and the main thread see one state.
 */
package com.nornelio.nornelio

/** Serializes background scheduling with main-thread attachment. */
internal class AutomaticLedgerPromptRequestGate {
    private var generation = 0L
    private var pendingKind: AutomaticLedgerPromptKind? = null
    private var activeKind: AutomaticLedgerPromptKind? = null

    @Synchronized
    fun request(kind: AutomaticLedgerPromptKind): Long? {
        // A duplicate prompt is refused while any prompt is pending or shown, but an annotation
        // may supersede a duplicate.
        if (kind == AutomaticLedgerPromptKind.duplicate &&
            (pendingKind != null || activeKind != null)
        ) return null
        // Only one annotation prompt may be pending or active at a time.
        if (
            kind == AutomaticLedgerPromptKind.annotation &&
            (
                pendingKind == AutomaticLedgerPromptKind.annotation ||
                    activeKind == AutomaticLedgerPromptKind.annotation
                )
        ) return null
        // The token is the new generation, so any earlier token now fails claim.
        return (generation + 1L).also {
            generation += 1L
            pendingKind = kind
        }
    }

    @Synchronized
    fun claim(token: Long, kind: AutomaticLedgerPromptKind): Boolean =
        token == generation && pendingKind == kind

    @Synchronized
    fun activate(kind: AutomaticLedgerPromptKind) {
        pendingKind = null
        activeKind = kind
    }

    @Synchronized
    fun clearActive() {
        activeKind = null
    }

    /**
     * A pending kind takes precedence over the active one.
     */
    @Synchronized
    fun hasDuplicate(): Boolean =
        (pendingKind ?: activeKind) == AutomaticLedgerPromptKind.duplicate

    @Synchronized
    fun hasPrompt(): Boolean = pendingKind != null || activeKind != null

    @Synchronized
    fun invalidate() {
        generation += 1L
        pendingKind = null
        activeKind = null
    }
}
