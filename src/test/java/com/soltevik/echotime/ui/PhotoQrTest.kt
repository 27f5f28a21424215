/*
 * Draws QR codes with ZXing into a PNG, installs its folder as the media store, opens the first
 * photo's detail and taps 识别二维码. It then reads the ACTION_VIEW intent that the app starts.
 * viewedUrl idles the main looper until a start is recorded, so it must follow openTheQr. One code
 * opens directly, two codes bring up a chooser first, and a photo without a code gives a message
 * instead of an intent.
 */
package com.soltevik.echotime.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.soltevik.echotime.MainActivity
import com.soltevik.echotime.StandInsRule
import com.soltevik.echotime.click
import com.soltevik.echotime.passGates
import com.soltevik.echotime.waitFor
import java.awt.image.BufferedImage
import java.io.File
import java.net.URLEncoder
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubMediaStore

/** 识别二维码 in the photo detail, on photos made here with ZXing's encoder. */
@RunWith(RobolectricTestRunner::class)
// Real pixels for the decoder (native graphics), on Start's screen, where the gates show under it.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PhotoQrTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val folder = TemporaryFolder()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(folder).around(compose)

    /** A PNG photo holding one QR code per text, side by side, in the stand-in media store. */
    private fun qrPhoto(vararg texts: String) {
        val scale = 6
        // A width and height of 0 let the encoder pick the smallest matrix for the text, with its
        // quiet-zone margin included. Each module is then drawn as a scale×scale square of pixels.
        val codes = texts.map { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 0, 0) }
        val gap = 40
        // The codes sit in a row, with a 40-pixel gap before, between and after them. For example,
        // two 37-module matrices give 2×222 + 3×40 = 564 pixels.
        val width = codes.sumOf { it.width * scale } + gap * (codes.size + 1)
        val height = codes.maxOf { it.height * scale } + gap * 2
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        // A new RGB image is all black, so the whole page is painted white before the dark modules
        // go on.
        for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, 0xFFFFFF)
        var left = gap
        for (code in codes) {
            for (x in 0 until code.width * scale) for (y in 0 until code.height * scale) {
                // Dividing by scale maps each pixel back to its module, and only the dark modules
                // are set.
                if (code.get(x / scale, y / scale)) image.setRGB(left + x, gap + y, 0x000000)
            }
            left += code.width * scale + gap
        }
        val media = folder.newFolder("media")
        ImageIO.write(image, "png", File(media, "qr.png"))
        StubMediaStore.install(media)
    }

    private fun openTheQr() {
        grantPhotoAccess()
        compose.passGates()
        compose.click(photoRow(1))
        compose.click(hasContentDescription("识别二维码"))
    }

    private fun viewedUrl(): String {
        val shadow = shadowOf(compose.activity)
        // The code is opened once the decoding has come back to the main thread.
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idle()
            shadow.peekNextStartedActivity() != null
        }
        // peekNextStartedActivity left the intent in the queue; nextStartedActivity takes it off,
        // so each call of this helper reads exactly one start.
        val intent = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString!!
    }

    @Test
    fun aWebCodeInThePhotoOpensInTheBrowser() {
        qrPhoto("https://example.com/echotime/qr?id=7")
        openTheQr()
        assertEquals("https://example.com/echotime/qr?id=7", viewedUrl())
    }

    @Test
    fun withTwoCodesTheUserChoosesAndAnAlipayCodeOpensInAlipay() {
        val alipay = "https://qr.alipay.com/fkx12345abc"
        qrPhoto("https://example.com/echotime/other", alipay)
        openTheQr()
        compose.waitFor(hasText("选择要打开的二维码"))
        compose.click(hasText("支付宝二维码", substring = true))
        // URLEncoder uses form encoding, so the ':' and '/' of the chosen code become %3A and %2F
        // inside the qrcode parameter.
        assertEquals(
            "alipays://platformapi/startapp?saId=10000007&qrcode=" + URLEncoder.encode(alipay, "UTF-8"),
            viewedUrl(),
        )
    }

    @Test
    fun aPhotoWithoutACodeSaysSo() {
        // No qrPhoto here: the first photo comes from the media store as StandInsRule leaves it.
        openTheQr()
        compose.waitFor(hasText("未在图片中识别到二维码"))
    }
}
