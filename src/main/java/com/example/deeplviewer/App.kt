package com.example.deeplviewer

import android.app.Application
import app.diagnostics.DiagnosticsExporter
import java.io.File

/** The application: joins the diagnostics exporter to the app. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // The folder is set before the app, since events are accepted from the moment the app is set.
        DiagnosticsExporter.directory = File(filesDir, "diagnostics").apply { mkdirs() }
        DiagnosticsExporter.app = this
    }
}
