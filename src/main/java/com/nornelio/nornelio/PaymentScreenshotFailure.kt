/*
 * Turns accessibility screenshot error codes into user-facing messages and decides whether a
 * failed screenshot is worth retrying. Unknown codes get a generic message that includes the code.
 */
package com.nornelio.nornelio

import android.accessibilityservice.AccessibilityService

object PaymentScreenshotFailure {
    const val RETRY_DELAY_MS = 600L

    fun message(errorCode: Int): String =
        when (errorCode) {
            AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT ->
                "截图请求过于频繁，请稍后重试"
            AccessibilityService.ERROR_TAKE_SCREENSHOT_NO_ACCESSIBILITY_ACCESS ->
                "无障碍截图权限不可用，请重新开启慢慢记无障碍服务"
            AccessibilityService.ERROR_TAKE_SCREENSHOT_INVALID_DISPLAY ->
                "当前屏幕不可用，请返回手机主屏后重试"
            AccessibilityService.ERROR_TAKE_SCREENSHOT_INVALID_WINDOW ->
                "当前窗口已失效，请重新打开账单页面"
            AccessibilityService.ERROR_TAKE_SCREENSHOT_SECURE_WINDOW ->
                "此页面受安全保护，无法直接截屏，请手动记账或导入账单"
            AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR ->
                "系统截图服务异常，请稍后重试或分享系统截图"
            else -> "截图失败（错误码 $errorCode），请重试或分享系统截图"
        }

    /**
     * Only rate-limit and internal errors are retried, and only while retries is 0 or 1. For
     * example, an internal error with retries=2 returns false, so there are at most two retries.
     */
    fun shouldRetry(errorCode: Int, retries: Int): Boolean =
        retries < 2 && (
            errorCode == AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT ||
                errorCode == AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR
            )
}
