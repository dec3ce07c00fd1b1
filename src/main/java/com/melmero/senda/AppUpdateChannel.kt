/*
 * Serves a Flutter method channel through which Dart reads installed-app info, starts a verified
 * APK download, polls its status, cancels it, opens the unknown-sources settings page and launches
 * the system installer. Handler calls run on the main thread. Downloads, hashing and validation
 * run on one background executor, which publishes progress by replacing the volatile snapshot map
 * that "status" returns. A generation counter links each job to a ticket: download and cancel
 * raise it, and every long loop compares its ticket so it stops once a newer job replaces it.
 * UpdateFallback chooses between a delta patch built on the installed base APK and the full file,
 * and the result is checked by hash, package, version and signers before it becomes update.apk.
 */
package com.melmero.senda

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * Owns one channel, one worker thread and one cache subdirectory, and dispose must run to stop
 * work and detach the handler.
 */
class AppUpdateChannel(private val activity: Activity, messenger: BinaryMessenger) {
    /**
     * The hash field is the patch's SHA-256, and baseHash must equal the SHA-256 of the installed
     * base APK.
     */
    private data class Delta(val url: String, val size: Long, val hash: String, val baseHash: String)

    private val channel = MethodChannel(messenger, "com.melmero.senda/app_update")
    /**
     * A single thread runs download jobs and install validations one at a time, in the order they
     * were queued.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val directory = File(activity.cacheDir, "app-updates")
    private val apk = File(directory, "update.apk")
    /**
     * Raised by each download and cancel, and compared against a captured ticket to tell whether a
     * job is still the current one.
     */
    @Volatile private var generation = 0
    /**
     * Published so that cancel on the main thread can disconnect it and unblock a read in progress
     * on the worker.
     */
    @Volatile private var connection: HttpURLConnection? = null
    /**
     * The map is replaced as a whole and never changed in place, so "status" always returns one
     * consistent map; states are idle, downloading, ready and failed.
     */
    @Volatile private var snapshot: Map<String, Any?> = mapOf("state" to "idle")
    /**
     * Recorded when a download starts so that "install" can validate update.apk again against the
     * same hash and version.
     */
    private var expectedHash = ""
    private var expectedVersion = 0L

    init {
        channel.setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "info" -> result.success(installed().let { mapOf("packageName" to activity.packageName, "versionName" to (it.versionName ?: ""), "versionCode" to version(it), "canInstall" to (Build.VERSION.SDK_INT < 26 || activity.packageManager.canRequestPackageInstalls())) })
                    "status" -> result.success(snapshot)
                    "download" -> {
                        // The error() call throws IllegalStateException, which the outer catch
                        // reports as update_failed with its message.
                        val url = call.argument<String>("url") ?: error("缺少下载地址")
                        val size = call.argument<Number>("size")?.toLong() ?: 0L
                        val hash = call.argument<String>("sha256").orEmpty()
                        val target = call.argument<Number>("versionCode")?.toLong() ?: 0L
                        require(validUrl(url)) { "下载地址无效" }
                        // Size must be between 1 and 314572800 bytes, the hash must be 64 hex
                        // digits, and the target must be above the installed version, so a target
                        // of 41 over an installed 41 is refused.
                        require(size in 1..314572800L && hash.matches(Regex("[a-fA-F0-9]{64}")) && target > version(installed())) { "更新参数无效" }
                        require(snapshot["state"] != "downloading") { "已有下载正在进行" }
                        val delta = selectDelta(call.argument("patches"), size)
                        // Raising the counter invalidates any older ticket, so a leftover job
                        // stops at its next check.
                        generation += 1
                        val ticket = generation
                        expectedHash = hash.lowercase()
                        expectedVersion = target
                        // The state is set before the task is queued, so the next status poll
                        // already sees downloading and a second download is refused.
                        snapshot = mapOf("state" to "downloading", "received" to 0L, "message" to "正在下载安装包")
                        worker.execute { download(ticket, url, size, hash.lowercase(), target, delta) }
                        result.success(null)
                    }
                    "cancel" -> { cancel(); result.success(null) }
                    "openPermission" -> {
                        if (Build.VERSION.SDK_INT >= 26) activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                        result.success(null)
                    }
                    "install" -> require(snapshot["state"] == "ready") { "请先下载并校验安装包" }.also {
                        require(Build.VERSION.SDK_INT < 26 || activity.packageManager.canRequestPackageInstalls()) { "请先允许安装应用" }
                        // If the counter changes while validation runs, the posted block reports
                        // cancelled instead of opening the installer.
                        val ticket = generation
                        val hash = expectedHash
                        val target = expectedVersion
                        worker.execute {
                            try {
                                // The file is hashed and parsed again because update.apk sits in
                                // the cache and can change after the download.
                                validate(apk, hash, target, generation)
                                main.post {
                                    if (ticket != generation || activity.isFinishing || activity.isDestroyed) {
                                        result.error("cancelled", "操作已取消", null)
                                        return@post
                                    }
                                    try {
                                        // The authority is the package name plus ".updates", and
                                        // the read grant lets the installer open the content URI.
                                        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", apk)
                                        activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
                                            setDataAndType(uri, "application/vnd.android.package-archive")
                                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                        })
                                        result.success(null)
                                    } catch (_: Exception) {
                                        result.error("install_failed", "无法打开系统安装界面", null)
                                    }
                                }
                            } catch (error: Exception) {
                                main.post { result.error("invalid_apk", error.message ?: "安装包校验失败，请重新下载", null) }
                            }
                        }
                    }
                    else -> result.notImplemented()
                }
            } catch (error: Exception) {
                result.error("update_failed", error.message ?: "更新操作失败", null)
            }
        }
    }

    private fun validUrl(value: String) = runCatching {
        val uri = Uri.parse(value)
        uri.scheme == "https" && uri.host == "updates.example" && (uri.port == -1 || uri.port == 443) && uri.userInfo == null && uri.fragment == null
    }.getOrDefault(false)

    private fun selectDelta(value: List<*>?, fullSize: Long): Delta? {
        // Deltas are only offered when the app is installed as a single base APK.
        val base = activity.applicationInfo.splitSourceDirs?.isEmpty() != false
        if (!base) return null
        val current = version(installed())
        // Reads at most the first 16 entries, drops malformed ones and keeps the smallest valid
        // patch, so valid sizes of 12 MB and 8 MB select the 8 MB one; with no valid entry it
        // returns null.
        return value.orEmpty().take(16).mapNotNull { item ->
            val map = item as? Map<*, *> ?: return@mapNotNull null
            val url = map["url"] as? String ?: return@mapNotNull null
            val size = (map["size"] as? Number)?.toLong() ?: return@mapNotNull null
            val hash = map["sha256"] as? String ?: return@mapNotNull null
            val baseHash = map["baseSha256"] as? String ?: return@mapNotNull null
            // The patch must carry the expected format tag, target the exact installed version and
            // be smaller than the full APK, so a 50,000,000-byte patch for a 50,000,000-byte APK
            // is dropped.
            if (map["format"] != "senda-apk-copy-v1" || (map["baseVersionCode"] as? Number)?.toLong() != current || size <= 0 || size >= fullSize || !validUrl(url)) return@mapNotNull null
            if (!hash.matches(Regex("[a-fA-F0-9]{64}")) || !baseHash.matches(Regex("[a-fA-F0-9]{64}"))) return@mapNotNull null
            Delta(url, size, hash.lowercase(), baseHash.lowercase())
        }.minByOrNull { it.size }
    }

    /**
     * Sets idle right away while the worker may still be unwinding; that worker's catch leaves
     * snapshot alone because its ticket no longer matches.
     */
    private fun cancel() {
        generation += 1
        connection?.disconnect()
        snapshot = mapOf("state" to "idle", "message" to "已取消下载")
    }

    /**
     * Also acts as the cancellation point, throwing once the ticket is out of date.
     */
    private fun progress(ticket: Int, received: Long, total: Long, message: String) {
        if (ticket != generation) throw IllegalStateException("已取消下载")
        snapshot = mapOf("state" to "downloading", "received" to received, "total" to total, "message" to message)
    }

    /**
     * The connection is published before the ticket check, so a cancel that comes after the
     * assignment disconnects it and one that comes before is caught by the check.
     */
    private fun fetch(ticket: Int, value: String, expectedSize: Long, target: File, message: String) {
        val active = URL(value).openConnection() as HttpURLConnection
        try {
            active.apply {
                connection = this
                if (ticket != generation) throw IllegalStateException("已取消下载")
                // With redirects off, a 3xx response is not followed and fails the HTTP_OK check;
                // identity encoding makes the byte count comparable to expectedSize.
                instanceFollowRedirects = false; connectTimeout = 15000; readTimeout = 20000
                setRequestProperty("Accept-Encoding", "identity")
                if (responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("下载失败，请稍后重试")
                // A stated Content-Length that differs from the expected size fails before any
                // body is read; a missing header skips this check.
                getHeaderField("Content-Length")?.toLongOrNull()?.let { if (it != -1L && it != expectedSize) throw IllegalStateException("下载文件大小不匹配") }
            }
            // Sets an overall limit of 30 minutes on top of the per-read timeout, compared by
            // subtraction as nanoTime requires.
            val deadline = System.nanoTime() + 30L * 60L * 1_000_000_000L
            var received = 0L
            active.inputStream.use { source -> target.outputStream().use { output ->
                val buffer = ByteArray(65536)
                while (true) {
                    progress(ticket, received, expectedSize, message)
                    if (System.nanoTime() - deadline >= 0) throw IllegalStateException("下载超时，请重试")
                    val read = source.read(buffer); if (read == -1) break
                    // The check runs before the write, so nothing past expectedSize is ever
                    // written.
                    received += read; if (received > expectedSize) throw IllegalStateException("下载文件大小不匹配"); output.write(buffer, 0, read)
                }
            } }
            if (received != expectedSize) throw IllegalStateException("下载不完整，请重试")
        } finally {
            // Clears the shared field only if no newer fetch has replaced it.
            active.disconnect(); if (connection === active) connection = null
        }
    }

    /**
     * Temp names include the ticket so overlapping jobs never share files, and finally deletes
     * both.
     */
    private fun download(ticket: Int, value: String, expectedSize: Long, expected: String, target: Long, delta: Delta?) {
        val partial = File(directory, "download-$ticket.part")
        val patch = File(directory, "patch-$ticket.part")
        try {
            if (ticket != generation) throw IllegalStateException("已取消下载")
            if (!directory.isDirectory && !directory.mkdirs()) throw IllegalStateException("无法创建下载目录")
            // Removes any earlier update.apk before the new job begins.
            apk.delete()
            // Keeps a reserve of 20971520 bytes: for an 80,000,000-byte APK, more than 100,971,520
            // bytes must be free.
            if (directory.usableSpace <= expectedSize + 20971520) throw IllegalStateException("存储空间不足")
            // Receives the delta attempt as a function, or null when no patch was selected, then
            // the full download with a flag that picks its message, then a cancellation check.
            UpdateFallback.run(delta?.let { candidate -> fun() {
                // Building from a delta needs room for the patch and the output at once.
                if (directory.usableSpace <= expectedSize + candidate.size + 20971520) throw IllegalStateException("差分合成空间不足")
                progress(ticket, 0, expectedSize, "正在校验当前版本")
                val baseFile = File(activity.applicationInfo.sourceDir)
                // A base mismatch stops the delta before the patch is downloaded.
                if (fileHash(baseFile, ticket) != candidate.baseHash) throw IllegalStateException("当前安装包与差分基础版本不一致")
                fetch(ticket, candidate.url, candidate.size, patch, "正在下载增量更新")
                if (fileHash(patch, ticket) != candidate.hash) throw IllegalStateException("差分文件校验失败")
                val begins = System.nanoTime()
                // The callback reports bytes written and enforces a 5-minute limit; throwing from
                // it ends the build.
                ApkDelta.apply(baseFile, patch, partial, expectedSize) { written ->
                    progress(ticket, written, expectedSize, "正在合成安装包")
                    if (System.nanoTime() - begins >= 5L * 60L * 1_000_000_000L) throw IllegalStateException("差分合成超时")
                }
                progress(ticket, expectedSize, expectedSize, "正在校验安装包")
                validate(partial, expected, target, ticket)
                patch.delete()
            } }, { patchFailed ->
                patch.delete(); partial.delete()
                val message = if (patchFailed) "增量更新未完成，正在下载完整安装包" else "正在下载完整安装包"
                progress(ticket, 0, expectedSize, message)
                if (directory.usableSpace <= expectedSize + 20971520) throw IllegalStateException("存储空间不足")
                fetch(ticket, value, expectedSize, partial, message)
                progress(ticket, expectedSize, expectedSize, "正在校验安装包")
                validate(partial, expected, target, ticket)
            }, {
                if (ticket != generation) throw IllegalStateException("已取消下载")
            })
            // Last check before the verified file is renamed to update.apk.
            if (ticket != generation) throw IllegalStateException("已取消下载")
            if (!partial.renameTo(apk)) throw IllegalStateException("无法保存安装包")
            if (ticket == generation) snapshot = mapOf("state" to "ready", "received" to expectedSize, "total" to expectedSize, "message" to "校验完成，可以安装")
        } catch (error: Exception) {
            if (ticket == generation) {
                // IllegalStateException and IllegalArgumentException carry this class's own
                // messages; any other exception, such as an IOException from the network, gets a
                // generic network message.
                val safe = error is IllegalStateException || error is IllegalArgumentException
                snapshot = mapOf("state" to "failed", "message" to (if (safe) error.message ?: "安装包校验失败" else "下载失败，请检查网络后重试"))
            }
        } finally { partial.delete(); patch.delete() }
    }

    /**
     * Requests signing data so that signers can compare certificates.
     */
    private fun installed() = activity.packageManager.getPackageInfo(activity.packageName, signingFlags())
    private fun signingFlags() = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    private fun version(info: PackageInfo) = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    private fun signers(info: PackageInfo): Set<String> {
        val list = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures
        // Returns certificates as char strings, or an empty set when none are available.
        return list?.map { it.toCharsString() }?.toSet().orEmpty()
    }

    /**
     * Checks the ticket before each 64 KiB chunk so a cancel stops hashing of large files, and
     * returns lowercase hex to match the lowercased expected hashes.
     */
    private fun fileHash(file: File, ticket: Int): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                if (ticket != generation) throw IllegalStateException("已取消下载")
                val read = input.read(buffer); if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Checks in order: hash, archive parse, package name, version, then signers. With installed 40
     * and target 41, an archive at 41 passes and one at 42 fails; an empty installed signer set
     * always fails.
     */
    private fun validate(file: File, expected: String, target: Long, ticket: Int) {
        if (fileHash(file, ticket) != expected) throw IllegalStateException("安装包校验失败，请重新下载")
        val download = activity.packageManager.getPackageArchiveInfo(file.absolutePath, signingFlags()) ?: throw IllegalStateException("无法识别 APK 安装包")
        val current = installed()
        if (download.packageName != activity.packageName) throw IllegalStateException("安装包不属于声达")
        val downloaded = version(download)
        if (downloaded != target || target <= version(current)) throw IllegalStateException("安装包版本不匹配")
        val installedSigners = signers(current)
        if (installedSigners.isEmpty() || installedSigners != signers(download)) throw IllegalStateException("安装包签名不一致，无法覆盖更新")
    }

    /**
     * Cancels first so a running job stops, then detaches the handler and interrupts the worker.
     */
    fun dispose() { cancel(); channel.setMethodCallHandler(null); worker.shutdownNow() }
}
