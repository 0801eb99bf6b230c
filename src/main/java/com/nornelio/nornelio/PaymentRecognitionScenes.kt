/*
 * Classifies normalized OCR text from a payment screen into one of three scene ids. observedScene
 * runs an ordered chain of checks and returns the first scene that matches, or null if none does.
 * scene turns that null into payment_success, and allows admits a capture when it is manual or
 * when its scene is in the given set.
 */
package com.nornelio.nornelio

object PaymentRecognitionScenes {
    const val PAYMENT_SUCCESS = "payment_success"
    const val ORDER_DETAIL = "order_detail"
    const val ORDER_LIST = "order_list"

    val ids: Set<String> = setOf(PAYMENT_SUCCESS, ORDER_DETAIL, ORDER_LIST)
    val defaults: Set<String> = setOf(PAYMENT_SUCCESS, ORDER_DETAIL)

    fun scene(text: String): String =
        observedScene(text) ?: PAYMENT_SUCCESS

    fun observedScene(text: String): String? {
        val value = PaymentOcrCorrections.normalize(text)
        // Order-list checks come first, so a list page that also contains success or detail
        // wording is still classed as a list.
        if (StorefrontPaymentPageParser.isOrderList(value)) return ORDER_LIST
        if (
            value.contains("自动记账订单列表标识:") &&
            !SharedPaymentPagePatterns.orderContext.containsMatchIn(value)
        ) {
            return ORDER_LIST
        }
        if (
            StorefrontPaymentPageParser.isDouyinVoucherDetail(value) ||
            StorefrontPaymentPageParser.isGroupedItemOrder(value)
        ) return ORDER_DETAIL
        // A success receipt takes priority over the generic WeChat detail check that follows.
        if (WechatBillDetailParser.receiptSuccess(value) != null) return PAYMENT_SUCCESS
        if (WechatBillDetailParser.isDetail(value)) return ORDER_DETAIL
        if (BankCardBillDetailParser.isDebitDetail(value)) return ORDER_DETAIL
        if (Regex("订单详情|账单详情|交易详情|收支详情|明细详情|红包详情|转账详情").containsMatchIn(value)) {
            return ORDER_DETAIL
        }
        if (
            Regex("(?:支付结果|付款结果|交易结果)[\\s：:]*成功|支付成功|付款成功|支付完成|付款完成|转账成功|收款成功")
                .containsMatchIn(value)
        ) {
            return PAYMENT_SUCCESS
        }
        // Whitespace is removed only for the field-label regex, so labels that OCR split with
        // spaces still match.
        val compact = value.replace(Regex("\\s+"), "")
        if (
            SharedPaymentPagePatterns.orderContext.containsMatchIn(value) ||
            Regex("当前状态|交易单号|商户单号|支付时间|付款时间|退款状态|退款单号|退款时间")
                .containsMatchIn(compact)
        ) {
            return ORDER_DETAIL
        }
        return null
    }

    fun allows(scenes: Set<String>, text: String, manualCapture: Boolean): Boolean =
        manualCapture || scene(text) in scenes
}
