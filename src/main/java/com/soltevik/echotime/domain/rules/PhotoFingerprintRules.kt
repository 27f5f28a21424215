/*
 * Formats digest bytes as lowercase hex and decides when fingerprints should be read during a scan
 * or backfilled later.
 */
package com.soltevik.echotime.domain.rules

object PhotoFingerprintRules {
    private val lowerHexDigits: CharArray = "0123456789abcdef".toCharArray()

    fun digestBytesToLowerHex(bytes: ByteArray): String {
        // Each byte becomes two characters, so the output is twice the input length, and empty
        // input gives an empty string.
        val out = CharArray(bytes.size * 2)
        for (i in bytes.indices) {
            // Masking with 0xff maps negative bytes into 0..255, so byte -1 becomes 255 and prints
            // as "ff".
            val value = bytes[i].toInt() and 0xff
            val offset = i * 2
            out[offset] = lowerHexDigits[value ushr 4]
            out[offset + 1] = lowerHexDigits[value and 0x0f]
        }
        return out.concatToString()
    }

    fun shouldReadFingerprintDuringScan(
        storedRecordCount: Int,
        hasReusableFingerprint: Boolean,
        hasDirectIdentityMatch: Boolean
    ): Boolean {
        // Empty library shortcut
        if (storedRecordCount <= 0) return false

        // Reuse existing fingerprint if available
        if (hasReusableFingerprint) return false

        // Skip if a direct identity match exists
        if (hasDirectIdentityMatch) return false

        // Reached only when records exist and neither a reusable fingerprint nor a direct identity
        // match is present.
        return true
    }

    /**
     * Zero or negative counts give false.
     */
    fun shouldBackfillMissingFingerprints(missingFingerprintCount: Int): Boolean {
        return missingFingerprintCount > 0
    }
}
