/*
 * Runs the download and the unpacking on one background thread. The zip is streamed into the cache
 * directory, extracted entry by entry under the files directory, and then deleted. The listener
 * hears progress, completion or failure through runOnUiThread. An exception from either step goes
 * to zipFileFailed, and the cached zip stays on disk in that case.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.util

import android.app.Activity
import com.sylanix.apps.tamil.kalki.ponniyin.logE
import java.io.File
import java.net.URL
import java.util.zip.ZipInputStream

/**
 * Downloads a zip to the cache as fileName, unpacks it into filesDir/targetDir and reports to the
 * listener on the UI thread. fileSize (bytes) stands in for the length when the server sends none.
 */
class ZipFileDownloader(private val activity: Activity, private val fileName: String, private val targetDir: String,
                        private val fileSize: Int, private val listener: ZipFileDownloaderListener,
                        private val showProgress: Boolean) {

    /**
     * Returns at once. Results arrive only through the listener.
     */
    fun execute(url: String) {
        Thread {
            try {
                val zipFile = File(activity.cacheDir, fileName)
                download(url, zipFile)
                unzip(zipFile, File(activity.filesDir, targetDir))
                zipFile.delete()
                activity.runOnUiThread { listener.zipFileDownloadCompleted() }
            } catch (e: Exception) {
                logE(e, "Zip download failed: $url")
                // Catches Exceptions from either the download or the unzip step. Errors such as
                // OutOfMemoryError are not caught here.
                activity.runOnUiThread { listener.zipFileFailed() }
            }
        }.start()
    }

    private fun download(url: String, zipFile: File) {
        val connection = URL(url).openConnection()
        // contentLength is -1 when the server gives no length, and fileSize is used then. If both
        // are 0 or less, the percentage stays 0.
        val total = if (connection.contentLength > 0) connection.contentLength else fileSize
        connection.getInputStream().use { input ->
            zipFile.outputStream().use { output ->
                val buffer = ByteArray(8192)
                var done = 0
                var lastPercentage = -1
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    done += read
                    // The multiplication is done as Long, so done * 100 cannot overflow Int. For
                    // example, 3,500,000 of 7,000,000 bytes gives 50. The result is capped at 100
                    // when the real size exceeds fileSize.
                    val percentage = if (total > 0) minOf(100, done * 100L / total).toInt() else 0
                    // Posts only when the whole percentage changes. Because the value never
                    // decreases, at most 101 posts (0 to 100) reach the UI thread instead of one
                    // per 8 KB buffer.
                    if (showProgress && percentage != lastPercentage) {
                        lastPercentage = percentage
                        activity.runOnUiThread { listener.zipFileDownloading(percentage) }
                    }
                }
            }
        }
    }

    private fun unzip(zipFile: File, target: File) {
        target.mkdirs()
        ZipInputStream(zipFile.inputStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val file = File(target, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    // Parent folders are made here too, because a zip does not have to list a
                    // directory entry before the files inside it.
                    file.parentFile?.mkdirs()
                    // copyTo reads only to the end of the current entry and leaves the zip stream
                    // open for nextEntry.
                    file.outputStream().use { zip.copyTo(it) }
                }
            }
        }
    }
}
