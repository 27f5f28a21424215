/*
 * Holds fixed login prompt texts and a check that treats a null, empty or whitespace-only user id
 * as logged out.
 */
package com.soltevik.echotime.domain.rules

object LoginGateRules {
    const val AI_HISTORY_LOGIN_REQUIRED_TITLE = "需要登录"
    const val AI_HISTORY_LOGIN_REQUIRED_MESSAGE = "登录后才能使用 AI 识别记录。"
    const val CANCEL_TEXT = "取消"
    const val GO_LOGIN_TEXT = "去登录"
    const val MINE_LOGGED_OUT_PROMPT_TITLE = "登录后享受更完整功能"

    fun aiHistoryRequiresLogin(userId: String?): Boolean = userId.isNullOrBlank()
}
