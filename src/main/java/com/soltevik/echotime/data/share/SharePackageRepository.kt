/*
 * Builds zip share packages from content URIs into a fixed folder on external storage, and lists,
 * renames, deletes and age-cleans the zip files there. createZipPackage streams each item through
 * a ContentResolver file descriptor into one ZipOutputStream on the IO dispatcher, reports
 * progress on the main dispatcher, and removes the partial archive on failure. SharePackageRules
 * supplies package and entry names, and each name choice is given the folder's current names to
 * avoid collisions. Rename and delete pass files through requireManagedArchive first.
 */
package com.soltevik.echotime.data.share

import android.content.ContentResolver
import android.content.Context
import android.os.Environment
import androidx.core.content.FileProvider
import com.soltevik.echotime.domain.rules.ArchiveCleanupOption
import com.soltevik.echotime.domain.rules.ShareCompressionOption
import com.soltevik.echotime.domain.rules.SharePackageRules
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SharePackageRepository(context: Context) {
    private val appContext = context.applicationContext
    private val contentResolver: ContentResolver = appContext.contentResolver
    /**
     * Each read rebuilds the path and creates the folder if absent, so no method needs a separate
     * setup step.
     */
    private val archiveDir: File
        get() = archiveRootDirectory().also { it.mkdirs() }

    suspend fun createZipPackage(
        items: List<SharePackageItem>,
        compressionOption: ShareCompressionOption,
        packageNameInput: String,
        packageCreatedAtMillis: Long = System.currentTimeMillis(),
        packageMaterialType: SharePackageRules.PackageMaterialType = SharePackageRules.PackageMaterialType.Material,
        onProgress: suspend (SharePackageProgressUpdate) -> Unit
    ): File = withContext(Dispatchers.IO) {
        require(items.isNotEmpty()) { "No share package items." }
        // Negative sizes count as zero, so sizes 100, -1 and 50 give a total of 150; copiedBytes
        // counts bytes actually read and can pass this total when reported sizes are low.
        val totalBytes = items.sumOf { it.sizeBytes.coerceAtLeast(0L) }
        var copiedBytes = 0L
        var lastProgressEmitAt = 0L
        val packageName = SharePackageRules.packageFileName(
            packageNameInput,
            packageCreatedAtMillis,
            packageMaterialType
        )
        // An unreadable or missing listing becomes an empty set.
        val existingNames = archiveDir.listFiles()?.map { it.name }?.toSet().orEmpty()
        val archive = File(
            archiveDir,
            SharePackageRules.nextAvailablePackageFileName(packageName, existingNames)
        )
        // Entry names line up with items by index.
        val entryNames = SharePackageRules.uniqueEntryNames(items.map { it.displayName })
        // runCatching also catches cancellation, so a cancelled build deletes its file too before
        // getOrThrow rethrows.
        runCatching {
            ZipOutputStream(BufferedOutputStream(FileOutputStream(archive))).use { zip ->
                zip.setLevel(compressionOption.zipLevel)
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                // Unforced updates are throttled to one per PROGRESS_INTERVAL_MILLIS.
                suspend fun emit(
                    processedItems: Int,
                    force: Boolean = false
                ) {
                    val now = System.currentTimeMillis()
                    // Example: with the last emit at 1000 ms, a call at 1200 is dropped and one at
                    // 1250 is sent; forced calls also reset the clock.
                    if (!force && now - lastProgressEmitAt < PROGRESS_INTERVAL_MILLIS) return
                    lastProgressEmitAt = now
                    // The copy loop suspends until the callback returns on the main thread.
                    withContext(Dispatchers.Main.immediate) {
                        onProgress(
                            SharePackageProgressUpdate(
                                processedItems,
                                items.size,
                                copiedBytes,
                                totalBytes
                            )
                        )
                    }
                }
                // Reports 0 of items.size before any bytes are copied.
                emit(processedItems = 0, force = true)
                items.forEachIndexed { index, item ->
                    zip.putNextEntry(ZipEntry(entryNames[index]))
                    // A null descriptor throws, which sends control to the failure branch and
                    // deletes the archive.
                    contentResolver.openFileDescriptor(item.contentUri, "r")
                        ?.use { descriptor ->
                            FileInputStream(descriptor.fileDescriptor).use { input ->
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    zip.write(buffer, 0, read)
                                    copiedBytes += read
                                    // During a copy the item count is index, the number of items
                                    // already finished.
                                    emit(processedItems = index)
                                }
                            }
                        } ?: throw IllegalStateException("Cannot open media file descriptor.")
                    zip.closeEntry()
                    // Forced so the count of finished items is never lost to throttling.
                    emit(processedItems = index + 1, force = true)
                }
            }
        }.onFailure {
            // The zip stream is already closed by use at this point.
            archive.delete()
        }.getOrThrow()
        archive
    }

    suspend fun listArchivePackages(): List<ArchivePackageFile> = withContext(Dispatchers.IO) {
        // Newest files come first; each URI uses the app package name plus ".fileprovider" as
        // authority.
        archiveDir.listFiles()
            .orEmpty()
            .filter { it.isFile && it.extension.equals("zip", ignoreCase = true) }
            .sortedByDescending { it.lastModified() }
            .map { file ->
                ArchivePackageFile(
                    id = file.absolutePath,
                    name = file.name,
                    file = file,
                    contentUri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", file),
                    sizeBytes = file.length(),
                    lastModifiedMillis = file.lastModified()
                )
            }
    }

    suspend fun renameArchivePackage(file: File, newNameInput: String): ArchivePackageFile =
        withContext(Dispatchers.IO) {
            val source = requireManagedArchive(file)
            val packageName = SharePackageRules.packageFileName(newNameInput)
            // The source is left out so renaming to its current name yields that name instead of a
            // suffixed one.
            val existingNames = archiveDir.listFiles()
                ?.filterNot { it.absolutePath == source.absolutePath }
                ?.map { it.name }
                ?.toSet()
                .orEmpty()
            val target = File(
                archiveDir,
                SharePackageRules.nextAvailablePackageFileName(packageName, existingNames)
            )
            // A failed rename surfaces as IllegalArgumentException.
            require(source.renameTo(target)) { "Rename archive package failed." }
            ArchivePackageFile(
                id = target.absolutePath,
                name = target.name,
                file = target,
                contentUri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", target),
                sizeBytes = target.length(),
                lastModifiedMillis = target.lastModified()
            )
        }

    suspend fun deleteArchivePackages(files: List<File>): Int = withContext(Dispatchers.IO) {
        // Files outside the folder or not ending in zip make requireManagedArchive throw, which
        // counts as not deleted; the result is the number actually removed.
        files.count { file -> runCatching { requireManagedArchive(file).delete() }.getOrDefault(false) }
    }

    suspend fun cleanupArchivePackages(
        option: ArchiveCleanupOption,
        nowMillis: Long = System.currentTimeMillis()
    ): Int {
        // A null age turns cleanup off without touching the folder.
        if (option.maxAgeMillis == null) return 0
        return withContext(Dispatchers.IO) {
            // The && chain short-circuits, so delete runs only for zip files the rules mark as
            // expired, and the count is of successful deletes.
            archiveDir.listFiles()
                .orEmpty()
                .count { file ->
                    file.isFile &&
                        file.extension.equals("zip", ignoreCase = true) &&
                        SharePackageRules.shouldAutoDeleteArchive(
                            option,
                            nowMillis,
                            file.lastModified()
                        ) &&
                        file.delete()
                }
        }
    }

    private fun requireManagedArchive(file: File): File {
        // Canonical paths resolve ".." and symbolic links, so a path like Packages/../x.zip is
        // rejected; only direct children of the folder pass, not files in subfolders.
        val root = archiveDir.canonicalFile
        val target = file.canonicalFile
        require(target.parentFile?.canonicalPath == root.canonicalPath) {
            "Archive package is outside managed directory."
        }
        require(target.extension.equals("zip", ignoreCase = true)) {
            "Only zip packages can be managed."
        }
        return target
    }

    private fun archiveRootDirectory(): File =
        File(Environment.getExternalStorageDirectory(), "EchoTime/Packages")

    companion object {
        // Copy buffer of 64 KiB.
        private const val DEFAULT_BUFFER_SIZE = 65536
        private const val PROGRESS_INTERVAL_MILLIS = 250L
    }
}
