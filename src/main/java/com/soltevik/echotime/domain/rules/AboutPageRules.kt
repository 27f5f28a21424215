package com.soltevik.echotime.domain.rules

import kotlin.ranges.coerceAtLeast

object AboutPageRules {
    const val COPYRIGHT_START_YEAR = 2025

    const val PRIVACY_POLICY_URL: String = "https://docs.example/privacy.html"
    const val PRIVACY_POLICY_LABEL: String = "隐私政策"

    const val TERMS_URL: String = "https://docs.example/terms.html"
    const val TERMS_LABEL: String = "用户协议"

    const val PERSONAL_INFORMATION_LIST_URL: String = "https://docs.example/personal-information.html"
    const val PERSONAL_INFORMATION_LIST_LABEL: String = "个人信息收集清单"

    const val THIRD_PARTY_SHARING_LIST_URL: String = "https://docs.example/third-party-sharing.html"
    const val THIRD_PARTY_SHARING_LIST_LABEL: String = "第三方信息共享清单"

    const val SUPPORT_URL: String = "https://docs.example/support.html"
    const val SUPPORT_LABEL: String = "联系支持"

    const val COMPANY_SITE_URL: String = "https://company.example/"
    const val COMPANY_SITE_LABEL: String = "company.example"

    const val BEIAN_URL: String = "https://beian.miit.gov.cn/"
    const val BEIAN_NUMBER: String = "浙ICP备2025163548号-4A"
    const val COPYRIGHT_CHINESE_LINE: String = "示例公司 版权所有"
    const val COPYRIGHT_OWNER_EN: String = "Example Corp."

    /**
     * The end year is clamped to no earlier than the start year, so 2024 gives "2025-2025" and
     * 2027 gives "2025-2027"; both years are always shown, even when they are equal.
     */
    fun copyrightYearRange(currentYear: Int): String =
        "$COPYRIGHT_START_YEAR-${currentYear.coerceAtLeast(COPYRIGHT_START_YEAR)}"

    fun copyrightEnglishLine(currentYear: Int): String =
        "Copyright © ${copyrightYearRange(currentYear)} $COPYRIGHT_OWNER_EN All Rights Reserved."
}
