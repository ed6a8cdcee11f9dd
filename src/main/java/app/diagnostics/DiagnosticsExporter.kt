/*
 * Records app events as one JSON object per line, hands them to a single low-priority writer
 * thread, and packages them with a device, network and WebView snapshot into a zip on request.
 * logEvent stamps each event with wall-clock time, elapsed time and a per-process session id
 * before queueing it; export first pushes a latch task through the same queue, so earlier events
 * are handled before the event and crash files are read under the shared lock. The WebView
 * snapshot is stored by recordWebViewSettings and reused by every later environment build. app and
 * directory must be set before logging or exporting.
 */
package app.diagnostics

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import com.example.deeplviewer.App
import com.example.deeplviewer.R
import org.json.JSONObject
import tasks.WriterTask
import java.io.File
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Collects diagnostic events and exports them with environment details as a zip bundle. */
object DiagnosticsExporter {
    /**
     * Monitor held while the event and crash files are read, so the reads happen under the same
     * monitor as any other holder of this object.
     */
    val lock = Any()
    /**
     * Random once per process, so every event from one run carries the same session value.
     */
    val sessionId = UUID.randomUUID().toString()
    val droppedEvents = AtomicInteger()
    /**
     * One core and one maximum thread keep writes in submission order; once 256 tasks are waiting,
     * execute does not throw but the handler only counts the lost task in droppedEvents.
     */
    val writer = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(256),
        { runnable -> Thread(runnable, "deepl-diagnostics").apply { priority = Thread.MIN_PRIORITY } },
        RejectedExecutionHandler { _, _ -> droppedEvents.incrementAndGet() }
    )
    /**
     * Volatile because it is replaced on whatever thread configures the WebView and read on the
     * export thread.
     */
    @Volatile var webViewSettings = JSONObject()
    lateinit var directory: File
    lateinit var app: App

    fun logEvent(name: String, fields: Map<String, Any>) {
        // Events logged before app is assigned are silently discarded rather than throwing.
        if (!::app.isInitialized) return
        // The reserved keys are put after copying fields, so a caller field named event or session
        // is overwritten.
        val line = JSONObject(fields)
            .put("event", name)
            .put("time_ms", System.currentTimeMillis())
            .put("elapsed_ms", SystemClock.elapsedRealtime())
            .put("session", sessionId).toString() + "\n"
        writer.execute(WriterTask(14, line))
    }

    fun exportDiagnostics(stream: OutputStream) {
        val flushed = CountDownLatch(1)
        // The latch task is offered to the queue directly, bypassing execute, so a running thread
        // must exist to take it.
        writer.prestartCoreThread()
        // Waits up to 5 seconds for queue space instead of being dropped like a full logEvent
        // call; on timeout check throws IllegalStateException.
        check(writer.queue.offer(WriterTask(13, flushed), 5, TimeUnit.SECONDS)) { "Diagnostic queue timeout" }
        // Waits up to 15 seconds for the latch handed to the queued task to be released before any
        // file is read.
        check(flushed.await(15, TimeUnit.SECONDS)) { "Diagnostic writer timeout" }
        val environment = buildEnvironmentJson().toString(2)
        val files: Map<String, String>
        synchronized(lock) {
            val names = listOf("events.previous.jsonl", "events.jsonl", "crash.txt")
            files = names.associateWith { name ->
                File(directory, name).takeIf(File::exists)?.readText().orEmpty()
            }
        }
        ZipOutputStream(stream).use { zip ->
            // Only a few fields of the latest ten failure events go into the summary.
            val events = listOf("events.previous.jsonl", "events.jsonl").joinToString("") { files[it].orEmpty() }
            // Lines that fail to parse, including the empty tail after the last newline, yield
            // nothing and are skipped.
            val recentFailures = sequence {
                events.lineSequence().forEach { line ->
                    runCatching { JSONObject(line) }.getOrNull()?.let { event ->
                        val eventName = event.optString("event")
                        // For example download_failed and render_error qualify, while
                        // render_errors does not; missing fields fall back to 0 or an empty
                        // string.
                        if (eventName.endsWith("_failed") || eventName == "render_error")
                            JSONObject()
                                .put("timestamp", event.optLong("time_ms"))
                                .put("event", eventName)
                                .put("category", event.optString("category"))
                                .put("failure_mask", event.optInt("failure_mask"))
                        else
                            null
                    }
                        ?.let { yield(it.toString()) }
                }
            }.toList().takeLast(10).joinToString("\n")
            zip.writeEntry("summary.txt", "DA Translator diagnostics\nExported at ${System.currentTimeMillis()} " +
                "(Unix ms)\n$environment\n\nRecent failures\n$recentFailures\n\nPrivacy: text, cookies, headers, " +
                "query/fragment and unknown URL paths omitted. UA device tokens omitted. Network values describe " +
                "Android-observable state, not proof that a blocker is absent. " +
                "Events capped at two 512 KiB files; crash is the latest retained crash, possibly from a previous session.\n")
            zip.writeEntry("environment.json", environment)
            zip.writeEntry("events.jsonl", events)
            // The crash entry is added only when the file existed and had content.
            files["crash.txt"]?.takeIf { it.isNotEmpty() }?.let { zip.writeEntry("crash.txt", it) }
        }
    }

    /**
     * Each entry is opened, written as UTF-8 and closed before the next one, since a
     * ZipOutputStream writes one entry at a time.
     */
    fun ZipOutputStream.writeEntry(name: String, text: String) {
        putNextEntry(ZipEntry(name))
        write(text.toByteArray(Charsets.UTF_8))
        closeEntry()
    }

    fun buildEnvironmentJson(): JSONObject {
        // A failing or absent WebView package lookup becomes null and is reported as unknown.
        val info = runCatching { WebViewCompat.getCurrentWebViewPackage(app) }.getOrNull()
        val prefs = app.getSharedPreferences("config", Context.MODE_PRIVATE)
        val power = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val memory = ActivityManager.MemoryInfo().also {
            (app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
        }
        return JSONObject()
            .put("schema_version", 1)
            .put("app_version", "11.1")
            .put("app_code", 55)
            .put("debug", false)
            .put("android", Build.VERSION.RELEASE)
            .put("api", Build.VERSION.SDK_INT)
            .put("power_save", power.isPowerSaveMode)
            .put("low_memory", memory.lowMemory)
            .put("data_saver_status", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) connectivity.restrictBackgroundStatus else "unavailable")
            .put("webview_package", info?.packageName ?: "unknown")
            .put("webview_version", info?.versionName ?: "unknown")
            .put("details", true)
            .put("auto_delete_cookies", prefs.getBoolean(app.getString(R.string.auto_delete_data), false))
            .put("network", JSONObject(collectNetworkState()))
            .put("webview_settings", webViewSettings)
            .put("dropped_events", droppedEvents.get())
    }

    /**
     * Any exception in the lookup replaces the whole map with a single unavailable entry naming
     * the exception class.
     */
    fun collectNetworkState(): Map<String, Any?> = runCatching {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Below API 23 network is null, so caps and link are null as well.
        val network = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) manager.activeNetwork else null
        val caps = network?.let(manager::getNetworkCapabilities)
        val link = network?.let(manager::getLinkProperties)
        // The result is empty if none of these transports match.
        val transports = caps?.let {
            // A Wi-Fi network carried over a VPN yields wifi,vpn; null capabilities yield unknown.
            listOf(
                NetworkCapabilities.TRANSPORT_CELLULAR to "cellular", NetworkCapabilities.TRANSPORT_WIFI to "wifi",
                NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet", NetworkCapabilities.TRANSPORT_VPN to "vpn"
            ).filter { (transport, _) -> it.hasTransport(transport) }.joinToString(",") { it.second }
        } ?: "unknown"
        @Suppress("DEPRECATION")
        val active = manager.activeNetworkInfo
        listOf(
            "connected" to (active?.isConnected == true),
            "transport" to transports,
            "validated" to caps?.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.M }
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            "captive_portal" to caps?.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.M }
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
            "metered" to manager.isActiveNetworkMetered,
            "proxy_configured" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) manager.defaultProxy != null else link?.httpProxy != null,
            "private_dns_active" to link?.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.P }?.isPrivateDnsActive,
            "dns_server_count" to link?.dnsServers?.size
        ).toMap()
    }.getOrElse { mapOf("unavailable" to it.javaClass.simpleName) }

    fun recordWebViewSettings(view: WebView) {
        val settings = view.settings
        webViewSettings = JSONObject()
            // Only generic browser tokens of the user agent are kept; device and build identifiers are left out.
            .put("ua_tokens", Regex("""(?:Mozilla|AppleWebKit|Chrome|Version|Safari)/[0-9.]+|\bMobile\b|\bwv\b""")
                .findAll(settings.userAgentString).joinToString(" ") { it.value }.take(512))
            .put("javascript", settings.javaScriptEnabled)
            .put("dom_storage", settings.domStorageEnabled)
            .put("cache_mode", settings.cacheMode)
            .put("mixed_content_mode", settings.mixedContentMode)
            .put("cookies", CookieManager.getInstance().acceptCookie())
            .put("third_party_cookies", CookieManager.getInstance().acceptThirdPartyCookies(view))
        // Runs after the field is replaced, so the logged environment already embeds these new
        // settings.
        logEvent("webview_configured", mapOf("settings" to webViewSettings, "environment" to buildEnvironmentJson()))
    }
}
