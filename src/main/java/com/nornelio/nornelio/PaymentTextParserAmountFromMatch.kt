/*
 * Binds PaymentTextParser.amountFromMatch to one parser as a one-argument function over a
 * MatchResult.
 */
package com.nornelio.nornelio

import kotlin.jvm.internal.FunctionReferenceImpl

// 绑定到 PaymentTextParser 实例的 amountFromMatch 函数引用。
private class PaymentTextParserAmountFromMatch(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        PaymentTextParser::class.java,
        "amountFromMatch",
        "amountFromMatch(Lkotlin/text/MatchResult;)Ljava/lang/String;",
        0
    ),
    Function1<MatchResult, Any?> {
    /**
     * The receiver must be a PaymentTextParser, and the result may be null.
     */
    override fun invoke(result: MatchResult): String? = (receiver as PaymentTextParser).amountFromMatch(result)
}
