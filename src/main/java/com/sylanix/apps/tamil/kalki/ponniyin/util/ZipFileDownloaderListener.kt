package com.sylanix.apps.tamil.kalki.ponniyin.util

/**
 * ZipFileDownloader delivers each of these callbacks on the UI thread.
 */
interface ZipFileDownloaderListener {
    fun zipFileDownloading(percentage: Int)
    fun zipFileDownloadCompleted()
    fun zipFileFailed()
}
