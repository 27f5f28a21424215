package com.soltevik.echotime.domain.rules

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BlackImageRulesTest {
    private fun grey(level: Int) = (0xFF shl 24) or (level shl 16) or (level shl 8) or level

    @Test
    fun aUniformlyDarkImageMustStayDarkOnAverage() {
        // Every pixel at luma 8 or below is dark enough; luma 12 throughout is dark but too bright on average.
        assertTrue(BlackImageRules.isCandidate(IntArray(100) { grey(8) }))
        assertFalse(BlackImageRules.isCandidate(IntArray(100) { grey(12) }))
    }

    @Test
    fun aDarkImageWithStrongContrastIsNoCandidate() {
        // Half black, half luma 16: average 8 and every pixel dark, but the variance (64) shows content.
        assertFalse(BlackImageRules.isCandidate(IntArray(100) { if (it % 2 == 0) 0xFF000000.toInt() else grey(16) }))
        // A faint texture (0 and 4) stays a candidate.
        assertTrue(BlackImageRules.isCandidate(IntArray(100) { if (it % 2 == 0) 0xFF000000.toInt() else grey(4) }))
    }

    @Test
    fun oneBrightChannelRulesThePixelOut() {
        // Luma of pure blue 0x60 is small, but the channel itself is too bright.
        assertFalse(BlackImageRules.isCandidate(IntArray(100) { if (it == 0) 0xFF000060.toInt() else 0xFF000000.toInt() }))
    }
}
