/*
 * Checks the diagnostics exporter end to end under Robolectric: each test logs events or changes
 * state, exports into memory and reads the zip back as a map from entry name to text. Robolectric
 * creates App for each test, so the exporter is already joined to the app and its folder.
 */
package app.diagnostics

import android.content.Context
import android.webkit.WebView
import com.example.deeplviewer.App
import com.example.deeplviewer.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class DiagnosticsExporterTest {
    val app = RuntimeEnvironment.getApplication() as App

    fun export(): Map<String, String> {
        val bytes = ByteArrayOutputStream().also(DiagnosticsExporter::exportDiagnostics).toByteArray()
        val zip = ZipInputStream(bytes.inputStream())
        // generateSequence stops at the first null nextEntry; each entry's bytes are read while it
        // is current, before the next call moves on.
        return generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().decodeToString() }
    }

    /**
     * Blank lines, such as the one after the final newline, are dropped before parsing.
     */
    fun events(export: Map<String, String>) = export.getValue("events.jsonl").lines().filter(String::isNotEmpty).map(::JSONObject)

    @Test
    fun startJoinsTheExporterToTheApp() {
        assertSame(app, DiagnosticsExporter.app)
        assertEquals(File(app.filesDir, "diagnostics"), DiagnosticsExporter.directory)
        assertTrue(DiagnosticsExporter.directory.isDirectory)
    }

    @Test
    fun eventsAreExportedInOrderWithTheirFields() {
        DiagnosticsExporter.logEvent("first", mapOf("n" to 1))
        DiagnosticsExporter.logEvent("second", mapOf("n" to 2))
        val events = events(export())
        assertEquals(listOf("first", "second"), events.map { it.getString("event") })
        assertEquals(listOf(1, 2), events.map { it.getInt("n") })
        events.forEach {
            assertEquals(DiagnosticsExporter.sessionId, it.getString("session"))
            assertTrue(it.has("time_ms") && it.has("elapsed_ms"))
        }
    }

    @Test
    fun eventsAreCappedAtTwoFiles() {
        // At least 8000 bytes per line makes at least 1.2 MB in all, more than two 512 KiB files,
        // so rotation happens at least twice and the oldest lines are lost.
        repeat(150) { DiagnosticsExporter.logEvent("bulk", mapOf("n" to it, "pad" to "x".repeat(8000))) }
        val export = export()
        val previous = File(DiagnosticsExporter.directory, "events.previous.jsonl")
        val current = File(DiagnosticsExporter.directory, "events.jsonl")
        listOf(previous, current).forEach { assertTrue(it.length() in 1..512 * 1024) }
        assertEquals(previous.readText() + current.readText(), export["events.jsonl"])
        val numbers = events(export).map { it.getInt("n") }
        // The numbers must be one unbroken run ending at 149, so only whole lines from the start
        // were dropped.
        assertEquals((numbers.first()..149).toList(), numbers)
        assertTrue(numbers.first() > 0)
    }

    @Test
    fun summaryListsTheLatestTenFailuresAndSkipsBrokenLines() {
        // A cut-off JSON line and a blank line are planted first; the summary must skip both
        // without failing.
        File(DiagnosticsExporter.directory, "events.jsonl").writeText("{\"event\":\"cut_failed\"\n\n")
        repeat(12) { DiagnosticsExporter.logEvent("load_failed", mapOf("category" to "c$it")) }
        DiagnosticsExporter.logEvent("page_loaded", mapOf("category" to "ok"))
        DiagnosticsExporter.logEvent("render_error", mapOf("failure_mask" to 4))
        val export = export()
        val failures = export.getValue("summary.txt").substringAfter("Recent failures\n").substringBefore("\n\n")
            .lines().map(::JSONObject)
        // Twelve failures plus render_error make thirteen; the latest ten are c3 to c11 and
        // render_error, which shows an empty category, while page_loaded is left out.
        assertEquals((3..11).map { "c$it" } + "", failures.map { it.getString("category") })
        assertEquals(4, failures.last().getInt("failure_mask"))
        assertEquals("render_error", failures.last().getString("event"))
        assertFalse("crash.txt" in export)
    }

    @Test
    fun environmentCarriesTheAutoDeletePreferenceAndNetwork() {
        // commit writes the preference synchronously, so the export right after sees it.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean(app.getString(R.string.auto_delete_data), true).commit()
        val environment = JSONObject(export().getValue("environment.json"))
        assertTrue(environment.getBoolean("auto_delete_cookies"))
        val network = environment.getJSONObject("network")
        assertFalse(network.has("unavailable"))
        // The expected value comes from a fresh collectNetworkState call, so the test holds
        // whatever the emulated network reports.
        assertEquals(DiagnosticsExporter.collectNetworkState()["connected"], network.getBoolean("connected"))
    }

    @Test
    fun webViewSettingsAreRecordedAndLogged() {
        val view = WebView(app)
        view.settings.javaScriptEnabled = true
        DiagnosticsExporter.recordWebViewSettings(view)
        val export = export()
        val settings = JSONObject(export.getValue("environment.json")).getJSONObject("webview_settings")
        assertTrue(settings.getBoolean("javascript"))
        // single() also checks that recording the settings logged exactly one event.
        val event = events(export).single()
        assertEquals("webview_configured", event.getString("event"))
        assertEquals(settings.toString(), event.getJSONObject("settings").toString())
    }

    @Test
    fun aCrashIsKeptForTheExport() {
        // The thread's exception reaches the default handler App installed; join returns only
        // after that handler has written crash.txt.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        assertTrue(export().getValue("crash.txt").startsWith("java.lang.IllegalStateException: boom"))
    }
}
