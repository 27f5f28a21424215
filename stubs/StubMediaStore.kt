// A STAND-IN, not Android's media store: a ContentProvider for the authority "media" that Robolectric (which has no
// media store) serves from a folder of real files, by default stubs/media/. It answers the rows and columns the app
// queries (images, videos and the files collection, with simple selections and sort orders), opens the files, gives
// video posters (thumbs/<video name>.jpg) as thumbnails, deletes (in memory: the folder is never changed) and makes
// the PendingIntent of MediaStore.createDeleteRequest, whose system confirmation a test or the host answers with
// StubMediaStore.answerDeleteRequest. The video facts MediaPlayer and MediaMetadataRetriever read are put into
// Robolectric's shadows from the same rows.
package stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Locale
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

object StubMediaStore {
    @Volatile internal var folder: File = File("stubs/media")
    @Volatile internal var provider: StubMediaProvider? = null

    /**
     * Registers the "media" provider with Robolectric, serving [folder]'s images and videos, and tells Robolectric's
     * MediaPlayer and MediaMetadataRetriever shadows each video's duration and size. Call it in each test (Robolectric
     * forgets providers and shadow data between tests); every call starts again from the folder as it is.
     */
    fun install(folder: File = File("stubs/media")) {
        this.folder = folder.absoluteFile
        val provider = Robolectric.setupContentProvider(StubMediaProvider::class.java, MediaStore.AUTHORITY)
        this.provider = provider
        val context = provider.context!!
        for (row in provider.rows.filter { it.video }) {
            val poster = row.poster?.let { BitmapFactory.decodeFile(it.path) }
            for (uri in listOf(row.uri, MediaStore.Files.getContentUri(VOLUME).buildUpon().appendPath(row.id.toString()).build())) {
                val source = DataSource.toDataSource(context, uri)
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, row.durationMillis.toString())
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, row.width.toString())
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, row.height.toString())
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, row.mimeType)
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes")
                if (row.hasAudio) ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
                if (poster != null) ShadowMediaMetadataRetriever.addFrame(context, uri, 0L, poster)
                ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(row.durationMillis.toInt(), 0))
            }
        }
    }

    /**
     * Answers the system's delete confirmation that [activity] started for the newest MediaStore.createDeleteRequest,
     * as the user would: [ok] deletes those rows (the files stay) and returns RESULT_OK to the activity's launcher,
     * otherwise RESULT_CANCELED. Returns the URIs that the request covered. The result goes to [receiver]: the same
     * activity, or the one recreated from it while the confirmation was showing.
     */
    fun answerDeleteRequest(activity: ComponentActivity, ok: Boolean, receiver: ComponentActivity = activity): List<Uri> {
        val started = Shadows.shadowOf(activity).lastIntentSenderRequest ?: error("the activity started no system confirmation")
        val provider = provider ?: error("StubMediaStore.install was not called")
        val uris = provider.takeDeleteRequest() ?: error("no delete request is waiting")
        if (ok) uris.forEach { provider.delete(it, null, null) }
        receiver.activityResultRegistry.dispatchResult(started.requestCode, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        return uris
    }

    internal const val VOLUME = "external_primary"
}

/** One file of the folder as the media store sees it. */
internal class MediaRow(val id: Long, val file: File, val mimeType: String) {
    val video = mimeType.startsWith("video/")
    val poster: File? = File(file.parentFile, "thumbs/${file.name}.jpg").takeIf { video && it.isFile }
    private val mp4 = if (video) mp4Facts(file.readBytes()) else null
    private val size = if (video) null else imageSize(file)
    val width = mp4?.width ?: size?.first ?: 0
    val height = mp4?.height ?: size?.second ?: 0
    val durationMillis = mp4?.durationMillis ?: 0L
    val hasAudio = mp4?.hasAudio ?: false
    val dateTaken: Long = mp4?.createdAtMillis ?: exifTime(file) ?: file.lastModified()
    val uri: Uri = ContentUris.withAppendedId(
        if (video) MediaStore.Video.Media.getContentUri(StubMediaStore.VOLUME) else MediaStore.Images.Media.getContentUri(StubMediaStore.VOLUME), id
    )

    fun value(column: String, bucketId: String, bucketName: String): Any? = when (column) {
        MediaStore.MediaColumns._ID -> id
        MediaStore.MediaColumns.DISPLAY_NAME -> file.name
        MediaStore.MediaColumns.TITLE -> file.nameWithoutExtension
        MediaStore.MediaColumns.DATE_TAKEN -> dateTaken
        MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DATE_ADDED -> file.lastModified() / 1000
        MediaStore.MediaColumns.SIZE -> file.length()
        MediaStore.MediaColumns.MIME_TYPE -> mimeType
        MediaStore.MediaColumns.WIDTH -> width.toLong()
        MediaStore.MediaColumns.HEIGHT -> height.toLong()
        // These columns are always 0 here, while Android's media store reports each item's real
        // orientation and its pending and trashed state.
        MediaStore.MediaColumns.ORIENTATION, MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.IS_TRASHED -> 0L
        MediaStore.MediaColumns.DURATION -> if (video) durationMillis else null
        MediaStore.MediaColumns.BUCKET_ID -> bucketId
        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME -> bucketName
        MediaStore.MediaColumns.VOLUME_NAME -> StubMediaStore.VOLUME
        // The relative path is always DCIM/ plus the folder's own name, whatever the folder's real
        // location, whereas Android's media store gives the item's actual path under its volume.
        MediaStore.MediaColumns.RELATIVE_PATH -> "DCIM/$bucketName/"
        MediaStore.MediaColumns.DATA -> file.path
        MediaStore.Files.FileColumns.MEDIA_TYPE ->
            (if (video) MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO else MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE).toLong()
        else -> throw IllegalArgumentException("no such column: $column")
    }
}

class StubMediaProvider : ContentProvider() {
    internal lateinit var rows: List<MediaRow>
    private val deleted = mutableSetOf<Long>()
    private val deleteRequests = ArrayDeque<List<Uri>>()
    private var bucketId = ""
    private var bucketName = ""

    override fun onCreate(): Boolean {
        val folder = StubMediaStore.folder
        bucketName = folder.name
        bucketId = folder.path.lowercase(Locale.ROOT).hashCode().toString()
        rows = folder.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }
            .mapNotNull { file -> mimeOf(file)?.let { file to it } }
            .mapIndexed { index, (file, mime) -> MediaRow(index + 1L, file, mime) }
        return true
    }

    /** Rows of the collection or item [uri] names: content://media/<volume>/images/media[/id], .../video/media[/id], .../file[/id]. */
    private fun rowsOf(uri: Uri): List<MediaRow> {
        val segments = uri.pathSegments
        val kind = segments.getOrNull(1)
        val idText = when (kind) {
            "images", "video" -> segments.getOrNull(3).also { require(segments.getOrNull(2) == "media") { "unknown uri $uri" } }
            "file" -> segments.getOrNull(2)
            else -> throw IllegalArgumentException("unknown uri $uri")
        }
        return synchronized(deleted) {
            rows.filter { row ->
                row.id !in deleted && (kind == "file" || row.video == (kind == "video")) && (idText == null || row.id.toString() == idText)
            }
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.VOLUME_NAME
        )
        val clauses = parseSelection(selection, selectionArgs)
        var found = rowsOf(uri).filter { row -> clauses.any { group -> group.all { it(row) } } }
        // The sort keys are applied last to first with a stable sort, so the first key decides the
        // order. For example, "date_taken DESC, _id" sorts by _id, then by date_taken descending,
        // so _id only breaks ties.
        sortOrder?.takeIf { it.isNotBlank() }?.split(',')?.reversed()?.forEach { part ->
            val (column, direction) = part.trim().split(Regex("\\s+")).let { it[0] to it.getOrNull(1).orEmpty() }
            @Suppress("UNCHECKED_CAST")
            val comparator = compareBy<MediaRow> { row -> row.value(column, bucketId, bucketName) as Comparable<Any>? }
            found = found.sortedWith(if (direction.equals("DESC", true)) comparator.reversed() else comparator)
        }
        return MatrixCursor(columns).apply { found.forEach { row -> addRow(columns.map { row.value(it, bucketId, bucketName) }) } }
    }

    /**
     * A selection of `column op value` clauses joined by AND and OR (no brackets), op one of = != <> < <= > >= LIKE,
     * value a `?`, a number or a quoted text; anything else is refused as SQLite would refuse an unknown column.
     */
    private fun parseSelection(selection: String?, args: Array<String>?): List<List<(MediaRow) -> Boolean>> {
        // Android's media store hands the selection to SQLite, but this stub reads only the flat
        // AND/OR form described above. A null or blank selection becomes one empty AND group,
        // which every row passes.
        if (selection.isNullOrBlank()) return listOf(emptyList())
        var nextArg = 0
        val clause = Regex("\\s*(\\w+)\\s*(=|!=|<>|<=|>=|<|>|LIKE)\\s*(\\?|-?\\d+|'[^']*')\\s*", RegexOption.IGNORE_CASE)
        return selection.split(Regex("\\s+OR\\s+", RegexOption.IGNORE_CASE)).map { group ->
            group.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)).map { text ->
                val match = clause.matchEntire(text) ?: throw IllegalArgumentException("stand-in cannot read selection: $selection")
                val (column, op, literal) = match.destructured
                val operand = if (literal == "?") args?.getOrNull(nextArg++) ?: throw IllegalArgumentException("missing selection argument") else literal.trim('\'')
                val test: (MediaRow) -> Boolean = { row ->
                    val value = row.value(column, bucketId, bucketName)
                    val number = operand.toLongOrNull()
                    val order = if (value is Long && number != null) value.compareTo(number) else value.toString().compareTo(operand)
                    when (op.uppercase()) {
                        "=" -> order == 0
                        "!=", "<>" -> order != 0
                        "<" -> order < 0
                        "<=" -> order <= 0
                        ">" -> order > 0
                        ">=" -> order >= 0
                        else -> value != null && Regex(operand.split('%').joinToString(".*") { part ->
                            part.split('_').joinToString(".") { Regex.escape(it) }
                        }, RegexOption.IGNORE_CASE).matches(value.toString())
                    }
                }
                test
            }
        }
    }

    override fun getType(uri: Uri): String? {
        val found = rowsOf(uri)
        return if (uri.lastPathSegment?.toLongOrNull() != null) found.firstOrNull()?.mimeType else when (uri.pathSegments.getOrNull(1)) {
            "images" -> "vnd.android.cursor.dir/image"
            "video" -> "vnd.android.cursor.dir/video"
            else -> "vnd.android.cursor.dir/file"
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Android's media store also opens items for writing ("w", "rw") when the caller may write
        // them, but this stub accepts only mode "r" and throws SecurityException for any other
        // mode.
        if (mode != "r") throw SecurityException("the stand-in media store is read-only: $mode")
        val row = rowsOf(uri).singleOrNull() ?: throw FileNotFoundException("no media row for $uri")
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /** Thumbnails (ContentResolver.loadThumbnail asks for any image type): a video gives its poster, an image itself. */
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? {
        val row = rowsOf(uri).singleOrNull() ?: throw FileNotFoundException("no media row for $uri")
        if (row.video && mimeTypeFilter.startsWith("image/")) {
            val poster = row.poster ?: throw FileNotFoundException("no poster for ${row.file.name}")
            return AssetFileDescriptor(ParcelFileDescriptor.open(poster, ParcelFileDescriptor.MODE_READ_ONLY), 0, poster.length())
        }
        // For a row that is not a video, the request falls through to ContentProvider's default,
        // which hands back the whole image file; the size hint in opts is ignored, whereas
        // Android's media store returns a thumbnail scaled to the requested size.
        return super.openTypedAssetFile(uri, mimeTypeFilter, opts)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val clauses = parseSelection(selection, selectionArgs)
        val gone = rowsOf(uri).filter { row -> clauses.any { group -> group.all { it(row) } } }
        synchronized(deleted) { gone.forEach { deleted += it.id } }
        gone.forEach { context?.contentResolver?.notifyChange(it.uri, null) }
        return gone.size
    }

    /** MediaStore.createDeleteRequest's call: answers with the PendingIntent of the system's confirmation screen. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_delete_request") return super.call(method, arg, extras)
        @Suppress("DEPRECATION")
        val clip = extras?.getParcelable<ClipData>("clip_data") ?: throw IllegalArgumentException("no uris")
        val uris = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        uris.forEach { if (rowsOf(it).isEmpty()) throw IllegalArgumentException("no media row for $it") }
        val context = context!!
        val intent = Intent("stubs.media.CONFIRM_DELETE").setPackage(context.packageName)
            .putParcelableArrayListExtra("uris", ArrayList(uris)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The request code is the queue's length after the add, so the first waiting request gets
        // 1. takeDeleteRequest then removes the newest request first.
        val requestCode = synchronized(deleteRequests) { deleteRequests.addLast(uris); deleteRequests.size }
        return Bundle().apply {
            putParcelable("result", PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
    }

    internal fun takeDeleteRequest(): List<Uri>? = synchronized(deleteRequests) { deleteRequests.removeLastOrNull() }

    /**
     * Android's media store adds a row for a new item and returns its URI, but this stub never
     * adds rows: every insert throws UnsupportedOperationException, whatever the URI or values.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("the stand-in media store does not add files")

    /**
     * Android's media store lets an app update the columns of items it may write, but this stub
     * refuses every update with UnsupportedOperationException, so rows keep the values read from
     * the folder.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("the stand-in media store does not change rows")

    private fun mimeOf(file: File): String? = when (file.extension.lowercase(Locale.ROOT)) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "webp" -> "image/webp"
        "gif" -> "image/gif"
        "mp4", "m4v" -> "video/mp4"
        "3gp" -> "video/3gpp"
        "webm" -> "video/webm"
        else -> null
    }
}

private fun imageSize(file: File): Pair<Int, Int>? = ImageIO.createImageInputStream(file)?.use { input ->
    val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull() ?: return null
    try {
        reader.input = input
        reader.getWidth(0) to reader.getHeight(0)
    } finally {
        reader.dispose()
    }
}

private fun exifTime(file: File): Long? = runCatching {
    ExifInterface(file.path).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
        ?.let { SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(it)?.time }
}.getOrNull()

/** What an MP4's boxes say: mvhd duration and creation time, the first video tkhd's size, a sound handler. */
internal class Mp4Facts(val durationMillis: Long, val width: Int, val height: Int, val hasAudio: Boolean, val createdAtMillis: Long?)

internal fun mp4Facts(bytes: ByteArray): Mp4Facts? {
    val buffer = ByteBuffer.wrap(bytes)
    var duration = 0L
    var width = 0
    var height = 0
    var audio = false
    var created: Long? = null
    fun u32(at: Int) = buffer.getInt(at).toLong() and 0xffffffffL
    fun walk(start: Int, end: Int) {
        var at = start
        while (at + 8 <= end) {
            var size = u32(at)
            var header = 8
            if (size == 1L) {
                size = buffer.getLong(at + 8)
                header = 16
            } else if (size == 0L) {
                size = (end - at).toLong()
            }
            if (size < header || at + size > end) return
            val type = String(bytes, at + 4, 4, Charsets.ISO_8859_1)
            val body = at + header
            val boxEnd = (at + size).toInt()
            when (type) {
                "moov", "trak", "mdia" -> walk(body, boxEnd)
                "mvhd" -> {
                    val long = bytes[body].toInt() == 1
                    val seconds = if (long) buffer.getLong(body + 4) else u32(body + 4)
                    val timescale = u32(body + if (long) 20 else 12)
                    val units = if (long) buffer.getLong(body + 24) else u32(body + 16)
                    if (timescale > 0) duration = units * 1000 / timescale
                    if (seconds > 0) created = (seconds - 2_082_844_800L) * 1000
                }
                "tkhd" -> if (width == 0) {
                    width = (u32(boxEnd - 8) shr 16).toInt()
                    height = (u32(boxEnd - 4) shr 16).toInt()
                }
                "hdlr" -> if (String(bytes, body + 8, 4, Charsets.ISO_8859_1) == "soun") audio = true
            }
            at = boxEnd
        }
    }
    return runCatching { walk(0, bytes.size) }.map { Mp4Facts(duration, width, height, audio, created) }.getOrNull()?.takeIf { duration > 0 }
}
