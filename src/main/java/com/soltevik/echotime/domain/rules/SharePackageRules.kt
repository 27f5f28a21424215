/*
 * Holds the fixed rules for building shareable zip packages: the compression and archive-cleanup
 * option lists, progress math and file naming. Lookups by stored name fall back to a default when
 * the value is unknown. packageFileName produces a ".zip" name, which nextAvailablePackageFileName
 * can then make unique against existing names. uniqueEntryNames does the same job for the entries
 * inside a package. Nothing is cached, and the option lists are rebuilt on every call.
 */
package com.soltevik.echotime.domain.rules

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object SharePackageRules {
    private const val DEFAULT_PACKAGE_BASE_NAME = "听见时光分享"
    /**
     * Produces a fourteen-digit stamp from year to second with no separators, so it contains none
     * of the characters that packageFileName replaces.
     */
    private val packageTimestampFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
    const val minimumProgressVisibleMillis: Long = 800L
    const val openingShareVisibleMillis: Long = 500L
    const val archiveRelativePath: String = "EchoTime/Packages"

    enum class PackageMaterialType(val label: String) {
        Photo("图片"),
        Video("视频"),
        Material("素材")
    }

    /**
     * Returns a fresh list on every call. storedName is the key that both the stored-value lookup
     * and the default lookup match against.
     */
    fun compressionOptions(): List<ShareCompressionOption> {
        return listOf(
            ShareCompressionOption(
                "fast",
                "快速",
                "打包速度最快，适合大视频或大量照片；文件体积可能变化不明显。",
                1,
            ),
            ShareCompressionOption(
                "standard",
                "标准（推荐）",
                "兼顾速度和体积，适合大多数照片和视频分享场景。",
                6,
            ),
            ShareCompressionOption(
                "high",
                "高压缩",
                "打包更慢，对照片和视频可能只略微减小体积。",
                7,
            ),
            ShareCompressionOption(
                "maximum",
                "极限压缩",
                "最慢，对视频和已压缩图片效果有限。",
                9,
            ),
        )
    }

    fun defaultCompressionOption(): ShareCompressionOption {
        // first throws if no option has the stored name "standard", so the list must keep that
        // entry.
        return compressionOptions().first { it.storedName == "standard" }
    }

    fun compressionOptionFromStored(value: String): ShareCompressionOption {
        // An unknown or empty stored value silently becomes the default option.
        return compressionOptions().firstOrNull { it.storedName == value } ?: defaultCompressionOption()
    }

    /**
     * A null maxAgeMillis means there is no age limit. Each limit is computed in Long; for
     * example, one day is 24*60*60*1000 = 86,400,000 ms.
     */
    fun cleanupOptions(): List<ArchiveCleanupOption> {
        return listOf(
            ArchiveCleanupOption("never", "永不自动清除", null),
            ArchiveCleanupOption("one_day", "一天", 24 * 60 * 60 * 1000L),
            ArchiveCleanupOption("three_days", "三天", 3 * 24 * 60 * 60 * 1000L),
            ArchiveCleanupOption("seven_days", "七天", 7 * 24 * 60 * 60 * 1000L),
            ArchiveCleanupOption("thirty_days", "三十天", 30 * 24 * 60 * 60 * 1000L),
        )
    }

    fun defaultCleanupOption(): ArchiveCleanupOption {
        // This throws if "never" is ever removed from cleanupOptions.
        return cleanupOptions().first { it.storedName == "never" }
    }

    fun cleanupOptionFromStored(value: String): ArchiveCleanupOption {
        return cleanupOptions().firstOrNull { it.storedName == value } ?: defaultCleanupOption()
    }

    fun cleanupOptionAccessibilityText(option: ArchiveCleanupOption): String {
        // A null age limit selects the manual-cleanup wording, and any limit selects the automatic
        // wording.
        return if (option.maxAgeMillis == null) {
            "${option.label}，手动清理压缩包"
        } else {
            "${option.label}，自动清理压缩包"
        }
    }

    fun shouldAutoDeleteArchive(
        option: ArchiveCleanupOption,
        nowMillis: Long,
        lastModifiedMillis: Long,
    ): Boolean {
        // An option without an age limit never deletes, whatever the file's age.
        val maxAgeMillis = option.maxAgeMillis ?: return false
        // The comparison is strictly greater than. With one_day, an age of exactly 86,400,000 ms
        // is kept and 86,400,001 ms is deleted. A modification time in the future gives a negative
        // age and false.
        return nowMillis - lastModifiedMillis > maxAgeMillis
    }

    fun progressPercent(copiedBytes: Long, totalBytes: Long): Int? {
        // Returns null when the total is unknown or zero, which also avoids dividing by zero.
        if (totalBytes <= 0L) return null
        // copiedBytes is clamped into 0..totalBytes first, so overshoot reads as 100 and negatives
        // read as 0. Division floors: 333 of 1000 gives 33300/1000 = 33.
        return ((copiedBytes.coerceIn(0L, totalBytes) * 100L) / totalBytes)
            .toInt()
            .coerceIn(0, 100)
    }

    fun packageShareMimeType(): String {
        return "*/*"
    }

    fun packageFileName(
        input: String,
        packageTimeMillis: Long = System.currentTimeMillis(),
        materialType: PackageMaterialType = PackageMaterialType.Material,
    ): String {
        // Trims the input and drops one trailing ".zip" (case-sensitive). It then turns slashes,
        // backslashes, : * ? " < > | and control characters into '_', and strips dots, underscores
        // and spaces from both ends. For example, " a/b.zip " becomes "a_b".
        val cleaned = input
            .trim()
            .removeSuffix(".zip")
            .replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_")
            .trim()
            .trim('.', '_', ' ')
        // Input that cleans down to nothing, such as "///" (which becomes "___" and then ""), gets
        // a generated name instead.
        val base = cleaned.ifBlank {
            defaultPackageBaseName(packageTimeMillis, materialType)
        }
        // ".zip" is added back exactly once, but "Foo.ZIP" becomes "Foo.ZIP.zip" because the
        // suffix removal is case-sensitive.
        return "$base.zip"
    }

    private fun defaultPackageBaseName(
        packageTimeMillis: Long,
        materialType: PackageMaterialType,
    ): String {
        // Uses the device's default time zone, so the same millisecond value can yield different
        // stamps on different devices.
        val timestamp = Instant.ofEpochMilli(packageTimeMillis)
            .atZone(ZoneId.systemDefault())
            .format(packageTimestampFormatter)
        return "$DEFAULT_PACKAGE_BASE_NAME-${materialType.label}-$timestamp"
    }

    fun nextAvailablePackageFileName(
        fileName: String,
        existingNames: Set<String>,
    ): String {
        if (fileName !in existingNames) return fileName
        val dotIndex = fileName.lastIndexOf('.')
        // Requiring dotIndex > 0 treats a leading-dot name such as ".zip" as having no extension.
        // If "a.zip" is taken, the result is "a-2.zip", then "a-3.zip", and ".zip" becomes
        // ".zip-2".
        val base = if (dotIndex > 0) fileName.substring(0, dotIndex) else fileName
        val extension = if (dotIndex > 0) fileName.substring(dotIndex) else ""
        var index = 2
        // Ends because existingNames is finite, so some numbered candidate is always free.
        while (true) {
            val candidate = "$base-$index$extension"
            if (candidate !in existingNames) return candidate
            index += 1
        }
    }

    /**
     * Output matches the input one-to-one and in order. The first occurrence keeps its cleaned
     * name, and later collisions get -2, -3 before the extension. For example, ["a.jpg",
     * "dir/a.jpg", "a.jpg"] gives ["a.jpg", "a-2.jpg", "a-3.jpg"].
     */
    fun uniqueEntryNames(displayNames: List<String>): List<String> {
        // Generated names are added here too, so a later input literally named "a-2.jpg" still
        // gets a fresh suffix; comparison is case-sensitive.
        val usedNames = linkedSetOf<String>()
        return displayNames.map { displayName ->
            val sanitized = sanitizeEntryName(displayName)
            var candidate = sanitized
            var suffix = 1
            while (candidate in usedNames) {
                suffix += 1
                candidate = withSuffix(sanitized, "-$suffix")
            }
            usedNames += candidate
            candidate
        }
    }

    /**
     * Backslashes are normalised so both separator styles cut down to the last segment:
     * "x\y/z.png" becomes "z.png". A blank name or "dir/" gets the fixed placeholder, which is
     * then de-duplicated like any other name.
     */
    private fun sanitizeEntryName(name: String): String {
        val cleaned = name
            .trim()
            .replace('\\', '/')
            .substringAfterLast('/')
            .trim()
        return cleaned.ifBlank { "未命名素材" }
    }

    private fun withSuffix(name: String, suffix: String): String {
        val dotIndex = name.lastIndexOf('.')
        // With no dot, a leading dot or a trailing dot, the suffix goes at the end: ".hidden"
        // becomes ".hidden-2" and "a." becomes "a.-2".
        return if (dotIndex <= 0 || dotIndex == name.lastIndex) {
            name + suffix
        } else {
            name.substring(0, dotIndex) + suffix + name.substring(dotIndex)
        }
    }
}
