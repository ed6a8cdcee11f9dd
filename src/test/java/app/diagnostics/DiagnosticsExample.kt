/*
 * Logs two events and records a WebView's settings, then writes an export bundle to
 * target/diagnostics.zip and prints the name of each entry in it.
 */
package app.diagnostics

import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipFile

/** Starts the app under Robolectric and does a caller's part: `mvn -B test -Dtest=DiagnosticsExample`. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsExample {
    @Test
    fun run() {
        DiagnosticsExporter.logEvent("page_loaded", mapOf("category" to "translate"))
        DiagnosticsExporter.logEvent("load_failed", mapOf("category" to "network", "failure_mask" to 2))
        // The WebView is built on the exporter's app, which App.onCreate set when Robolectric
        // started the application.
        DiagnosticsExporter.recordWebViewSettings(WebView(DiagnosticsExporter.app))
        val bundle = File("target/diagnostics.zip")
        bundle.outputStream().use(DiagnosticsExporter::exportDiagnostics)
        ZipFile(bundle).use { zip -> zip.entries().asSequence().forEach { println(it.name) } }
    }
}
