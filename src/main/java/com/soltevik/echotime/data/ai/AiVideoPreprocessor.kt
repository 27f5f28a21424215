/*
 * Prepares a stored video for AI upload by checking its metadata, copying its content into a temp
 * file in the cache directory, and optionally remuxing its first audio track into a separate .m4a
 * sidecar. prepare runs on the IO dispatcher and rejects bad mime type, duration or declared size
 * before copying anything. It then copies the content, checks the real copied length and builds
 * AiPreparedVideo. Local failures are raised as AccountApiException built by localVideoException,
 * and the temp video is deleted on any failure. Audio extraction never fails the call; any problem
 * there just yields null audio.
 */
package com.soltevik.echotime.data.ai

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.domain.model.VideoItem
import com.soltevik.echotime.domain.rules.AiVideoLocalFailure
import com.soltevik.echotime.domain.rules.AiVideoPreparationRules
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AiVideoPreprocessor(
    private val context: Context
) {
    suspend fun prepare(video: VideoItem, includeAudio: Boolean = false): AiPreparedVideo = withContext(Dispatchers.IO) {
        // A blank mime type falls back to video/mp4 before the support check.
        val mimeType = video.mimeType.ifBlank { "video/mp4" }
        if (!AiVideoPreparationRules.isSupportedMimeType(mimeType)) {
            throw localVideoException(AiVideoLocalFailure.UnsupportedMimeType)
        }
        val durationMillis = video.durationMillis
            ?: throw localVideoException(AiVideoLocalFailure.MissingDuration)
        // A zero or negative duration is treated the same as a missing one.
        if (durationMillis <= 0) throw localVideoException(AiVideoLocalFailure.MissingDuration)
        // 600,000 ms is ten minutes, so longer clips are rejected before any bytes are copied.
        if (durationMillis > 600_000L) {
            throw localVideoException(AiVideoLocalFailure.TooLong)
        }
        // 536,870,912 bytes is 512 MiB, and the declared size is checked first.
        if (video.size > 536_870_912L) {
            throw localVideoException(AiVideoLocalFailure.TooLarge)
        }

        val output = File.createTempFile("echotime-ai-video-", ".mp4", context.cacheDir)
        try {
            copyToTempFile(Uri.parse(video.contentUri), output)
            // The real copied length is checked again because the declared size may differ. An
            // empty copy of 0 bytes also falls outside the range and is reported as TooLarge.
            if (output.length() !in 1L..536_870_912L) {
                throw localVideoException(AiVideoLocalFailure.TooLarge)
            }
            val audio = if (includeAudio) {
                extractAudioSidecar(
                    videoFile = output,
                    mediaStoreId = video.mediaStoreId,
                    durationMillis = durationMillis
                )
            } else {
                null
            }
            // The result is always labelled video/mp4, whatever the source mime type was. A blank
            // display name is replaced by a fixed prefix plus the media store id.
            AiPreparedVideo(
                file = output,
                mimeType = "video/mp4",
                sizeBytes = output.length(),
                durationMillis = durationMillis,
                fileName = "echotime-ai-video-${video.mediaStoreId}.mp4",
                localMediaKey = video.videoKey,
                localMediaName = video.displayName.ifBlank { "视频${video.mediaStoreId}" },
                audio = audio
            )
        } catch (exception: AccountApiException) {
            output.delete()
            throw exception
        } catch (throwable: Throwable) {
            // Any other throwable is mapped to Open or Copy by isVideoOpenFailure after the
            // partial file is removed.
            output.delete()
            throw localVideoException(
                if (throwable.isVideoOpenFailure()) AiVideoLocalFailure.Open else AiVideoLocalFailure.Copy
            )
        }
    }

    private fun copyToTempFile(uri: Uri, output: File) {
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(output).use { target -> input.copyTo(target) }
        } ?: throw localVideoException(AiVideoLocalFailure.Open)
    }

    private fun extractAudioSidecar(
        videoFile: File,
        mediaStoreId: Long,
        durationMillis: Long
    ): AiPreparedAudio? {
        // The sidecar file is created up front, so every path that returns null deletes it.
        val audioFile = File.createTempFile("echotime-ai-video-audio-", ".m4a", context.cacheDir)
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        // started records that muxer.stop is still owed, so the finally block stops only a started
        // muxer that was not already stopped.
        var started = false
        return try {
            extractor.setDataSource(videoFile.absolutePath)
            val trackIndex = findAudioTrack(extractor) ?: run {
                audioFile.delete()
                // This returns null from extractAudioSidecar itself, and the finally block still
                // releases the extractor.
                return null
            }
            val format = extractor.getTrackFormat(trackIndex)
            extractor.selectTrack(trackIndex)
            muxer = MediaMuxer(audioFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val outputTrack = muxer.addTrack(format)
            muxer.start()
            started = true

            // One reusable buffer holds each sample, so it must be at least as large as the
            // biggest sample the format reports.
            val buffer = ByteBuffer.allocate(format.safeMaxInputSize())
            val info = MediaCodec.BufferInfo()
            var firstSampleTimeUs = -1L
            var hasSamples = false
            while (true) {
                buffer.clear()
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                val sampleTimeUs = extractor.sampleTime
                if (sampleTimeUs < 0) break
                if (firstSampleTimeUs < 0) firstSampleTimeUs = sampleTimeUs
                info.offset = 0
                info.size = size
                // Timestamps are rebased so the first sample lands at zero. For example, samples
                // at 40,000 us and 63,000 us are written at 0 and 23,000 us.
                info.presentationTimeUs = (sampleTimeUs - firstSampleTimeUs).coerceAtLeast(0L)
                // An encrypted sample makes require throw, and the catch block turns that into
                // null audio.
                info.flags = extractor.sampleFlags.toMediaCodecFlags()
                muxer.writeSampleData(outputTrack, buffer, info)
                hasSamples = true
                extractor.advance()
            }
            // With no samples the muxer is still started, so the finally block stops it.
            if (!hasSamples) {
                audioFile.delete()
                null
            } else {
                // A failed stop means the file is unusable. started is cleared here so that
                // finally does not call stop a second time.
                val stopped = runCatching { muxer.stop() }.isSuccess
                started = false
                val length = audioFile.length()
                // 104,857,600 bytes is 100 MiB, the upper bound for the sidecar.
                if (!stopped || length !in 1L..104_857_600L) {
                    audioFile.delete()
                    null
                } else {
                    AiPreparedAudio(
                        file = audioFile,
                        mimeType = "audio/mp4",
                        sizeBytes = length,
                        durationMillis = durationMillis,
                        startOffsetMillis = 0L,
                        fileName = "echotime-ai-video-$mediaStoreId-audio.m4a"
                    )
                }
            }
        } catch (throwable: Throwable) {
            // Audio extraction is best effort; any failure leaves the video without an audio sidecar.
            audioFile.delete()
            null
        } finally {
            if (started) {
                runCatching { muxer?.stop() }
            }
            runCatching { muxer?.release() }
            runCatching { extractor.release() }
        }
    }

    private fun findAudioTrack(extractor: MediaExtractor): Int? {
        for (index in 0 until extractor.trackCount) {
            // The first track whose mime type starts with audio/ is used, and any later audio
            // tracks are ignored.
            val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME).orEmpty()
            if (mime.startsWith("audio/")) return index
        }
        return null
    }

    private fun Int.toMediaCodecFlags(): Int {
        require(this and MediaExtractor.SAMPLE_FLAG_ENCRYPTED == 0) {
            "Encrypted audio samples are unsupported"
        }
        return if (this and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
            MediaCodec.BUFFER_FLAG_KEY_FRAME
        } else {
            0
        }
    }

    private fun MediaFormat.safeMaxInputSize(): Int {
        return if (containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            // A reported max input size is raised to at least 64 KiB. Without the key, 1 MiB is
            // used.
            getInteger(MediaFormat.KEY_MAX_INPUT_SIZE).coerceAtLeast(64 * 1024)
        } else {
            1024 * 1024
        }
    }
}

/**
 * TooLarge and TooLong share one error code, while the user message is still chosen per failure.
 */
private fun localVideoException(failure: AiVideoLocalFailure): AccountApiException {
    return AccountApiException(
        userMessage = AiVideoPreparationRules.localFailureMessage(failure),
        errorCode = when (failure) {
            AiVideoLocalFailure.Open -> "ai_local_video_open_failed"
            AiVideoLocalFailure.Copy -> "ai_local_video_prepare_failed"
            AiVideoLocalFailure.UnsupportedMimeType -> "ai_local_video_unsupported"
            AiVideoLocalFailure.TooLarge,
            AiVideoLocalFailure.TooLong -> "ai_media_too_large"
            AiVideoLocalFailure.MissingDuration -> "ai_local_video_duration_missing"
        }
    )
}

/**
 * Only these three exception types count as an open failure, and every other throwable is reported
 * as a copy failure.
 */
private fun Throwable.isVideoOpenFailure(): Boolean {
    return this is FileNotFoundException ||
        this is SecurityException ||
        this is IllegalArgumentException
}
