/*
 * Ranks prompt accounts by id match alone: compareValues puts false before true, so the matching
 * id sorts first and all the others tie.
 */
package com.nornelio.nornelio

// Orders the matched account ahead of all others.
class AutomaticLedgerPromptAccountComparator(
    private val matchedAccount: AutomaticLedgerPromptAccount?,
) : Comparator<AutomaticLedgerPromptAccount> {
    override fun compare(
        left: AutomaticLedgerPromptAccount,
        right: AutomaticLedgerPromptAccount,
    ): Int = compareValues(left.id != matchedAccount?.id, right.id != matchedAccount?.id)
}
