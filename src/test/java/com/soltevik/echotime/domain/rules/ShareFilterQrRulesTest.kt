/*
 * Tests the rules behind sharing, list filtering and QR codes by calling them directly. It covers
 * how many selected items call for a share-method choice, how a typed date becomes a filter or a
 * preview of matching days, how keyword and note or album status filters match, and what back does
 * from a filtered result. It also covers which target a scanned QR text opens, or the message
 * given when it is refused.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.ShareSelectionResult
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ShareFilterQrRulesTest {
    @Test
    fun onlySeveralItemsAskTheShareMethodAndNoneIsNoSelection() {
        // One item shares straight away, while two or more ask for the share method.
        assertFalse(ShareRules.shouldShowShareMethodDialog(1))
        assertTrue(ShareRules.shouldShowShareMethodDialog(2))
        // A count below one, here -1, is no selection and carries the prompt text.
        assertEquals(ShareSelectionResult.NoSelection("请先选择图片。"), ShareRules.selectionResult(-1))
        assertEquals(ShareSelectionResult.Single, ShareRules.selectionResult(1))
        assertEquals(ShareSelectionResult.Multiple, ShareRules.selectionResult(3))
    }

    @Test
    fun aTypedDateAppliesOnlyWhenItIsARealDayAndPartialInputPreviewsBySubstring() {
        // The dashed and compact forms give the same value, and Apply carries it.
        val jan5 = DateFilterRules.searchDateMillis("2024-01-05")!!
        assertEquals(DateFilterRules.ExactSubmitAction.Apply(jan5), DateFilterRules.exactSubmitAction("20240105"))
        // A day its month does not have, and a year alone, both end in an empty result rather than
        // a filter.
        assertEquals(DateFilterRules.ExactSubmitAction.EmptyResult, DateFilterRules.exactSubmitAction("20230230"))
        assertEquals(DateFilterRules.ExactSubmitAction.EmptyResult, DateFilterRules.exactSubmitAction("2024"))
        val feb5 = DateFilterRules.searchDateMillis("20240205")!!
        // Two times within the same day fold into one option counted twice. The null time is
        // skipped, and the later day comes first.
        val options = DateFilterRules.options(listOf(jan5 + 3_600_000, jan5 + 7_200_000, feb5, null))
        assertEquals(listOf(DateFilterRules.DateOption(feb5, 1), DateFilterRules.DateOption(jan5, 2)), options)
        // "0105" is part of 20240105 only; a full impossible date leaves nothing rather than all.
        assertEquals(listOf(DateFilterRules.DateOption(jan5, 2)), DateFilterRules.visibleOptions(options, "0105", previewPartialInput = true))
        // Without previewing partial input, the options are returned as they are.
        assertEquals(options, DateFilterRules.visibleOptions(options, "0105", previewPartialInput = false))
        assertEquals(emptyList<DateFilterRules.DateOption>(), DateFilterRules.visibleOptions(options, "20231301", previewPartialInput = true))
        // The first argument is an item's time and the second the chosen day. No chosen day
        // matches even a missing time, a missing time does not match a chosen day, and a moment
        // within the day matches it.
        assertTrue(DateFilterRules.matchesSelectedDay(null, null))
        assertFalse(DateFilterRules.matchesSelectedDay(null, jan5))
        assertTrue(DateFilterRules.matchesSelectedDay(jan5 + 1, jan5))
    }

    @Test
    fun keywordAndStatusFiltersAndTheBackFromAResult() {
        // Both sides are trimmed and compared without case, and a blank keyword does not match.
        assertTrue(NoteFilterRules.matchesKeyword("  海边的日落 ", "日落"))
        assertTrue(NoteFilterRules.matchesKeyword("Sunset", " sun "))
        assertFalse(NoteFilterRules.matchesKeyword("海边", "  "))
        // A blank note counts as the empty note status, and a grouped item meets the saved group
        // status.
        assertTrue(MediaStatusFilter.matches("  ", grouped = true, noteStatus = "empty", groupStatus = "saved"))
        // A written note fails the empty note status.
        assertFalse(MediaStatusFilter.matches("备注", grouped = true, noteStatus = "empty", groupStatus = ""))
        // An ungrouped item fails the saved group status.
        assertFalse(MediaStatusFilter.matches("", grouped = false, noteStatus = "", groupStatus = "saved"))
        // Labels come note first, then album. An unknown note status adds none, and the video flag
        // switches to the video collection wording.
        assertEquals(listOf("已备注", "未加入图集"), MediaStatusFilter.labels("saved", "empty"))
        assertEquals(listOf("已加入影集"), MediaStatusFilter.labels("other", "saved", video = true))
        // Back from a date result reopens the date filter, and from a keyword result it clears the
        // filter to the current module. With no filter it stays the default.
        assertEquals(FilterNavigationRules.BackAction.OpenDateFilter, FilterNavigationRules.backAction(FilterNavigationRules.ActiveFilter.Date))
        assertEquals(FilterNavigationRules.BackAction.ClearFilterToCurrentModule, FilterNavigationRules.backAction(FilterNavigationRules.ActiveFilter.Keyword))
        assertEquals(FilterNavigationRules.BackAction.Default, FilterNavigationRules.backAction(FilterNavigationRules.ActiveFilter.None))
    }

    @Test
    fun qrTargetsOpenTheRightAppOrSayWhyNot() {
        // A space inside the alipay link makes it unsupported.
        val alipay = "https://qr.alipay.com/fkx 1+2"
        assertEquals(PhotoQrRules.unsupported, PhotoQrRules.target(alipay).message)
        // A clean alipay link is wrapped into the alipays scheme, with the whole link URL-encoded
        // as qrcode so its + and / survive. The plain link stays as the fallback.
        val encoded = PhotoQrRules.target("https://qr.alipay.com/fkx1+2")
        assertEquals(
            "alipays://platformapi/startapp?saId=10000007&qrcode=" + URLEncoder.encode("https://qr.alipay.com/fkx1+2", "UTF-8"),
            encoded.url,
        )
        assertEquals("https://qr.alipay.com/fkx1+2", encoded.fallbackUrl)
        // wxp and weixin links get their own labels and keep the raw text as wechatCode. A wxp
        // link with a host and port is refused.
        assertEquals("微信二维码", PhotoQrRules.target("wxp://f2f0abc").label)
        assertEquals("wxp://f2f0abc", PhotoQrRules.target("wxp://f2f0abc").wechatCode)
        assertEquals("微信付款码", PhotoQrRules.target("weixin://wxpay/bizpayurl?pr=1").label)
        assertEquals(PhotoQrRules.unsupported, PhotoQrRules.target("wxp://host:99/x").message)
        // An https link on this payment host is passed on as a wechatCode too.
        assertEquals("https://payapp.weixin.qq.com/x", PhotoQrRules.target("https://payapp.weixin.qq.com/x").wechatCode)
        // Another https link, trimmed and with its port kept, becomes a web target with the other
        // fields at their defaults.
        assertEquals(PhotoQrRules.Target(url = "https://example.com:8443/a", label = "网页二维码"), PhotoQrRules.target(" https://example.com:8443/a "))
        // javascript links, plain text and a scheme without // are refused, while a custom scheme
        // with // opens as an app target with no message.
        assertEquals(PhotoQrRules.unsupported, PhotoQrRules.target("javascript://alert(1)").message)
        assertEquals(PhotoQrRules.unsupported, PhotoQrRules.target("just text").message)
        assertEquals(PhotoQrRules.unsupported, PhotoQrRules.target("taobao:item").message)
        assertEquals("应用二维码", PhotoQrRules.target("taobao://item?id=1").label)
        assertNull(PhotoQrRules.target("taobao://item?id=1").message)
    }
}
