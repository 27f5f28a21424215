package com.soltevik.echotime

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

// The host's part of the update tests: the installed app's signing certificate, and a hold on the
// stand-in's package downloads.

/**
 * Sets the installed app's signing certificate to the first certificate of this PKCS#12 file, as
 * a device holding the app signed with that key: stubs/apk-signing.p12 is the stand-in APK's key.
 */
internal fun installSigningCertificate(context: Context, p12: String = "stubs/apk-signing.p12") {
    val keyStore = KeyStore.getInstance("PKCS12", "SUN")
    FileInputStream(File(p12)).use { keyStore.load(it, "echotime-stub".toCharArray()) }
    val certificate = keyStore.getCertificate(keyStore.aliases().nextElement())
    val signingInfo = SigningInfo()
    Shadow.extract<ShadowSigningInfo>(signingInfo).setSignatures(arrayOf(Signature(certificate.encoded)))
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = signingInfo
}

/**
 * Holds every package (.apk) request the stand-in receives until the latch is released; other
 * requests pass. StandInsRule's StubServers.start() points the server back at the stand-in alone.
 */
internal fun holdPackageDownloads(): CountDownLatch {
    val latch = CountDownLatch(1)
    @Suppress("UNCHECKED_CAST")
    val target = System.getProperties()["stubs.StubServers.handler"] as AtomicReference<HttpHandler>
    val standIn = target.get()
    target.set(HttpHandler { exchange ->
        if (exchange.requestURI.path.endsWith(".apk")) latch.await()
        standIn.handle(exchange)
    })
    return latch
}

/**
 * A copy of stubs/updates in a new temporary folder, with latest.json changed by [editLatest].
 */
internal fun updatesFolderCopy(editLatest: (String) -> String = { it }): File {
    val folder = kotlin.io.path.createTempDirectory("updates").toFile()
    File("stubs/updates").copyRecursively(folder)
    val latest = File(folder, "latest.json")
    latest.writeText(editLatest(latest.readText()))
    return folder
}

/**
 * The platform reads an APK's signed content through a memory map wrapped in a DirectByteBuffer,
 * which the JVM does not let android.util.apk reach; this reads the same bytes with a plain file
 * read, so PackageManager.getPackageArchiveInfo can verify the stand-in APK's v2/v3 signature.
 * Tests that verify a package use it with ShadowArchiveSigningInfo:
 * @Config(shadows = [ShadowMemoryMappedFileDataSource::class, ShadowArchiveSigningInfo::class]).
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
    @RealObject
    private lateinit var real: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        fun field(name: String): Any = real.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(real)
        val buffer = ByteBuffer.allocate(size)
        // The descriptor stays open: it belongs to the verifier.
        val channel = FileInputStream(field("mFd") as FileDescriptor).channel
        val start = field("mFilePosition") as Long + offset
        while (buffer.hasRemaining() && channel.read(buffer, start + buffer.position()) >= 0) Unit
        buffer.flip()
        digester.javaClass.getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(digester, buffer)
    }
}

/**
 * Robolectric's SigningInfo answers only the signers a test set on it (the installed app's, above);
 * an archive's SigningInfo, which the platform builds from the verified file, answers the file's.
 */
@Implements(SigningInfo::class)
class ShadowArchiveSigningInfo : ShadowSigningInfo() {
    @RealObject
    private lateinit var real: SigningInfo

    @Implementation
    override fun getApkContentsSigners(): Array<Signature>? = super.getApkContentsSigners() ?: real.signingDetails?.signatures
}
