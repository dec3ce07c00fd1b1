/*
 * Exercises the app's update channel end to end against a local HTTPS server that serves the full
 * package and, optionally, a patch. Setup signs the server's certificate with a test root, makes
 * that root the one the default HTTPS factory accepts, and has Robolectric's package manager
 * report one signing certificate for the installed app and for every file the downloader may
 * inspect. Each test calls the channel through Dart and polls its status until a target state.
 * Before calling download, a test may change files, slow or the reported signer.
 */
package com.melmero.senda

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import dart.Dart
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The built package the tests expect to receive; its size and SHA-256 are the defaults that
     * download sends.
     */
    private val update = File("target/update/senda-2.apk").readBytes()
    /**
     * The certificate stored in the test keystore; setUp reports it as the signer of both the
     * installed app and the downloaded package, so the signature check passes unless a test swaps
     * it.
     */
    private val testKey = KeyStore.getInstance("PKCS12").apply {
        File("target/update/test.p12").inputStream().use { load(it, "senda-test".toCharArray()) }
    }.getCertificate("senda").encoded
    /**
     * A certificate authority that allows no intermediates; it signs the host certificate and is
     * the only root the default HTTPS socket factory accepts.
     */
    private val root = HeldCertificate.Builder().certificateAuthority(0).build()
    /** The update host's files by path; a slow file is sent in small throttled pieces. */
    private val files = mutableMapOf("/senda-2.apk" to update)
    /**
     * The path whose response is throttled; tests set it when they must act while a download is
     * still running.
     */
    private var slow = ""
    private val server = MockWebServer()
    private val directory = File(app.cacheDir, "app-updates")
    private lateinit var dart: Dart

    @Before
    fun setUp() {
        val host = HeldCertificate.Builder().addSubjectAlternativeName("updates.example").signedBy(root).build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(host).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Paths not present in files get a 404.
                val body = files[request.path] ?: return MockResponse().setResponseCode(404)
                // A throttled body goes out 8192 bytes every 100 ms, about 80 KiB per second, so
                // the full download lasts long enough to cancel it or to watch its messages.
                return MockResponse().setBody(Buffer().write(body)).apply { if (request.path == slow) throttleBody(8192, 100, java.util.concurrent.TimeUnit.MILLISECONDS) }
            }
        }
        // Port 443 lets URLs without an explicit port reach this server; a URL with another port
        // is expected to be refused.
        server.start(InetAddress.getByName("updates.example"), 443)
        // HttpsURLConnection uses this factory by default, so connections accept only certificates
        // that chain to root; it must be set before any download starts.
        HttpsURLConnection.setDefaultSSLSocketFactory(HandshakeCertificates.Builder().addTrustedCertificate(root.certificate).build().sslSocketFactory())
        // The host's part: the JVM can't read APK signatures, so the installed app and the
        // downloaded package report the test key through Robolectric's package manager.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing(testKey)
        archiveSignedBy(testKey)
        dart = Dart()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * The SigningInfo is created through Robolectric rather than a constructor and holds exactly
     * one signature, the given certificate.
     */
    private fun signing(certificate: ByteArray) = Shadow.newInstanceOf(SigningInfo::class.java).also {
        shadowOf(it).setSignatures(arrayOf(Signature(certificate)))
    }

    private fun archiveSignedBy(certificate: ByteArray) {
        // Fields such as the version come from the real package file; only signingInfo is
        // replaced. Registering update.apk and download-1.part to download-4.part means each of
        // these paths reports the same signer.
        val info = app.packageManager.getPackageArchiveInfo("target/update/senda-2.apk", 0)!!.apply { signingInfo = signing(certificate) }
        (listOf("update.apk") + (1..4).map { "download-$it.part" }).forEach {
            shadowOf(app.packageManager).setPackageArchiveInfo(File(directory, it).path, info)
        }
    }

    /**
     * Lowercase hex with two digits per byte, so the result is always 64 characters.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The defaults describe the real package correctly, and in Map plus the right side wins. For
     * example, download("size" to 0) keeps every default except the size.
     */
    private fun download(vararg changes: Pair<String, Any?>) = dart.call("app_update", "download", mapOf(
        "url" to "https://updates.example/senda-2.apk", "size" to update.size, "sha256" to sha256(update), "versionCode" to 2,
    ) + changes)

    private fun status() = dart.value("app_update", "status") as Map<*, *>

    /** Waits for [state], returning every message seen on the way. */
    private fun awaitState(state: String): List<Any?> {
        val messages = mutableListOf<Any?>()
        // Each poll appends the current message, so messages the status passed through are kept
        // even after the state has moved on.
        Dart.await { status().also { messages += it["message"] }["state"] == state }
        // distinct keeps each message once, at its first position.
        return messages.distinct()
    }

    /** A senda-apk-copy-v1 patch: 4 KiB blocks equal to the base's at the same offset are copied, the rest inlined. */
    private fun patch(base: ByteArray, target: ByteArray) = gzip { data ->
        data.write("SDAP0001".toByteArray())
        // The target is cut into blocks every 4096 bytes; a 10000-byte target gives blocks at 0,
        // 4096 and 8192, the last one 1808 bytes long.
        for (at in target.indices step 4096) {
            val length = minOf(4096, target.size - at)
            // A block is copied only if it lies wholly inside the base and every byte matches at
            // the same offset; a block past the end of a shorter base is always inlined.
            if (at + length <= base.size && (0 until length).all { base[at + it] == target[at + it] }) {
                // Copy op: tag 1, then the offset and the length as big-endian 64-bit values, as
                // DataOutputStream writes them.
                data.writeByte(1); data.writeLong(at.toLong()); data.writeLong(length.toLong())
            } else {
                // Inline op: tag 2, the length, then the block's bytes.
                data.writeByte(2); data.writeLong(length.toLong()); data.write(target, at, length)
            }
        }
        data.writeByte(0)
    }

    /**
     * use closes the stream, which writes the gzip trailer before toByteArray reads the buffer;
     * reading inside the block would return a truncated stream.
     */
    private fun gzip(write: (DataOutputStream) -> Unit) = ByteArrayOutputStream().also { out ->
        DataOutputStream(GZIPOutputStream(out)).use(write)
    }.toByteArray()

    /**
     * Publishes the patch at /senda-2.patch and declares it for installed version 1 by the hash of
     * the APK at sourceDir; hash defaults to the patch's real digest and can be given wrong to
     * force a failed check.
     */
    private fun patches(patch: ByteArray, hash: String = sha256(patch)): Pair<String, Any?> {
        files["/senda-2.patch"] = patch
        return "patches" to listOf(mapOf(
            "format" to "senda-apk-copy-v1", "url" to "https://updates.example/senda-2.patch", "size" to patch.size,
            "sha256" to hash, "baseSha256" to sha256(File(app.applicationInfo.sourceDir).readBytes()), "baseVersionCode" to 1,
        ))
    }

    @Test
    fun infoDescribesTheInstalledApp() {
        val info = dart.value("app_update", "info") as Map<*, *>
        assertEquals("com.melmero.senda", info["packageName"])
        assertEquals("1.0.0", info["versionName"])
        assertEquals(1L, info["versionCode"])
        // False because this test never calls setCanRequestPackageInstalls(true), unlike the
        // install test.
        assertEquals(false, info["canInstall"])
    }

    @Test
    fun theFullPackageIsDownloadedAndChecked() {
        download()
        // The call returns while the download runs, so the state is already downloading before any
        // polling.
        assertEquals("downloading", status()["state"])
        awaitState("ready")
        assertTrue(File(directory, "update.apk").readBytes().contentEquals(update))
    }

    @Test
    fun aPatchBuildsThePackageFromTheInstalledOne() {
        download(patches(patch(File(app.applicationInfo.sourceDir).readBytes(), update)))
        awaitState("ready")
        assertTrue(File(directory, "update.apk").readBytes().contentEquals(update))
        // The server recorded exactly one request, the patch, so the full package was never
        // fetched.
        assertEquals(listOf("/senda-2.patch"), (1..server.requestCount).map { server.takeRequest().path })
    }

    @Test
    fun aBadPatchFallsBackToTheFullPackage() {
        slow = "/senda-2.apk"
        // The patch itself is valid, but its declared hash is not its digest; slow keeps the
        // fallback download running long enough for polling to see the fallback message.
        download(patches(patch(File(app.applicationInfo.sourceDir).readBytes(), update), hash = "0".repeat(64)))
        assertTrue("增量更新未完成，正在下载完整安装包" in awaitState("ready"))
        assertTrue(File(directory, "update.apk").readBytes().contentEquals(update))
    }

    @Test
    fun cancelStopsTheDownload() {
        slow = "/senda-2.apk"
        download()
        // Waits for the first bytes so that cancel stops a download already in progress.
        Dart.await { (status()["received"] as Long) > 0 }
        dart.value("app_update", "cancel")
        // Right after cancel, status holds exactly these two entries, with no progress fields.
        assertEquals(mapOf("state" to "idle", "message" to "已取消下载"), status())
        // Half a second later the state is still idle, so the stopped download does not write a
        // later state over the cancel.
        Thread.sleep(500)
        assertEquals("idle", status()["state"])
        assertFalse(File(directory, "update.apk").exists())
    }

    @Test
    fun installOpensTheSystemInstallerOnceReady() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Until a download is ready, install returns an error and starts nothing.
        assertEquals("请先下载并校验安装包", dart.call("app_update", "install").errorMessage)
        download()
        awaitState("ready")
        assertEquals(null, dart.call("app_update", "install").errorCode)
        val intent = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.melmero.senda.updates/updates/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun openPermissionOpensTheUnknownSourcesSetting() {
        dart.value("app_update", "openPermission")
        val intent = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.melmero.senda", intent.data.toString())
    }

    @Test
    fun requestsOutsideTheRulesAreRefused() {
        // Refused in turn: plain http, a different host, an explicit non-default port, and user
        // info before the host.
        for (url in listOf("http://updates.example/a.apk", "https://evil.example/a.apk", "https://updates.example:8443/a.apk", "https://u@updates.example/a.apk")) {
            assertEquals(url, "下载地址无效", download("url" to url).errorMessage)
        }
        // Refused values: a size of zero, one byte over 300 MiB (300 × 1024 × 1024 = 314572800), a
        // hash that is not 64 hex characters, and a versionCode equal to the installed 1.
        for (change in listOf("size" to 0, "size" to 314572801L, "sha256" to "abc", "versionCode" to 1)) {
            assertEquals("$change", "更新参数无效", download(change).errorMessage)
        }
        slow = "/senda-2.apk"
        download()
        assertEquals("已有下载正在进行", download().errorMessage)
    }

    @Test
    fun packagesThatDoNotMatchAreRejected() {
        // Each case starts after the previous one failed, so a failed state accepts a new
        // download.
        download("sha256" to "0".repeat(64))
        assertEquals("安装包校验失败，请重新下载", awaitState("failed").last())
        download("size" to update.size + 1)
        assertEquals("下载文件大小不匹配", awaitState("failed").last())
        download("versionCode" to 3)
        assertEquals("安装包版本不匹配", awaitState("failed").last())
        // Re-registers the archive paths with the root certificate as signer, which differs from
        // the installed app's.
        archiveSignedBy(root.certificate.encoded)
        download()
        assertEquals("安装包签名不一致，无法覆盖更新", awaitState("failed").last())
    }

    @Test
    fun malformedPatchesAreRejected() {
        // The base holds the bytes 0 to 99, so copied ranges can be checked by value.
        val base = File.createTempFile("base", ".apk").apply { writeBytes(ByteArray(100) { it.toByte() }) }
        val output = File.createTempFile("out", ".apk")
        // Returns the message of the exception ApkDelta.apply throws, or null on success; size is
        // the expected output length.
        fun apply(size: Long, write: (DataOutputStream) -> Unit) = runCatching {
            ApkDelta.apply(base, File.createTempFile("patch", ".gz").apply { writeBytes(gzip(write)) }, output, size) {}
        }.exceptionOrNull()?.message
        assertEquals("差分格式无效", apply(10) { it.write("SDAP0002".toByteArray()) })
        assertEquals("差分指令无效", apply(10) { it.write("SDAP0001".toByteArray()); it.writeByte(3) })
        // A copy of 11 bytes exceeds the expected size of 10.
        assertEquals("差分安装包大小无效", apply(10) { it.write("SDAP0001".toByteArray()); it.writeByte(1); it.writeLong(0); it.writeLong(11) })
        // Offset 90 plus length 20 is 110, past the end of the 100-byte base.
        assertEquals("差分基础文件无效", apply(200) { it.write("SDAP0001".toByteArray()); it.writeByte(1); it.writeLong(90); it.writeLong(20) })
        // A complete 10-byte output and end marker followed by one more byte is refused.
        assertEquals("差分安装包不完整", apply(10) {
            it.write("SDAP0001".toByteArray()); it.writeByte(1); it.writeLong(0); it.writeLong(10); it.writeByte(0); it.writeByte(0)
        })
        assertEquals(null, apply(10) { it.write("SDAP0001".toByteArray()); it.writeByte(1); it.writeLong(5); it.writeLong(10); it.writeByte(0) })
        // A copy from offset 5 of length 10 yields the base bytes 5 to 14.
        assertTrue(output.readBytes().contentEquals(ByteArray(10) { (it + 5).toByte() }))
    }
}
