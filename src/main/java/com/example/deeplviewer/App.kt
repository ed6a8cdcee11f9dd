/*
 * Points the diagnostics exporter at a folder under the app's files directory, hands it the
 * application, and wraps the default uncaught-exception handler so every crash writes its stack
 * trace to crash.txt.
 */
package com.example.deeplviewer

import android.app.Application
import app.diagnostics.DiagnosticsExporter
import java.io.File

/** The application: joins the diagnostics exporter to the app and records crashes for its export. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // The folder is set before the app, since events are accepted from the moment the app is set.
        DiagnosticsExporter.directory = File(filesDir, "diagnostics").apply { mkdirs() }
        DiagnosticsExporter.app = this
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // Only the latest crash is kept; the handler set before still gets the crash.
            runCatching {
                // Holding the exporter's lock keeps this write from interleaving with the writer
                // thread's file changes or an export.
                synchronized(DiagnosticsExporter.lock) {
                    File(DiagnosticsExporter.directory, "crash.txt").writeText(error.stackTraceToString())
                }
            }
            previous?.uncaughtException(thread, error)
        }
    }
}
