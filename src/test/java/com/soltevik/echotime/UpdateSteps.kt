package com.soltevik.echotime

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.io.FileInputStream
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Shadows.shadowOf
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
