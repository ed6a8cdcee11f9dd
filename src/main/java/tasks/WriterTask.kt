/*
 * Each task either signals a latch or writes one line; kind 14 holds the exporter's lock through
 * check, rotation and append, so anyone taking that lock never sees a half-rotated pair of files.
 */
package tasks

import app.diagnostics.DiagnosticsExporter
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * A task of the diagnostics writer thread. 14 appends an event line to events.jsonl, moving a file
 * that the line would take past 512 KiB to events.previous.jsonl; 13 counts a flush latch down.
 */
class WriterTask(val kind: Int, val payload: Any) : Runnable {
    override fun run() {
        when (kind) {
            13 -> (payload as CountDownLatch).countDown()
            14 -> synchronized(DiagnosticsExporter.lock) {
                val line = (payload as String).toByteArray(Charsets.UTF_8)
                val current = File(DiagnosticsExporter.directory, "events.jsonl")
                // With events.jsonl at 520,000 bytes and a 10,000-byte line, 530,000 exceeds
                // 524,288, so the file is renamed first and the line starts a fresh events.jsonl.
                if (current.length() + line.size > 512 * 1024)
                    current.renameTo(File(DiagnosticsExporter.directory, "events.previous.jsonl"))
                current.appendBytes(line)
            }
        }
    }
}
