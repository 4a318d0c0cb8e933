/*
 * Relays zip download callbacks to the reader screen, always switching to the UI thread first.
 * Progress updates the progress dialog. Completion or failure dismisses that dialog, shows a
 * titled message, then runs the matching optional callback.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import com.sylanix.apps.tamil.kalki.ponniyin.dialog.ProgressBarDialog
import com.sylanix.apps.tamil.kalki.ponniyin.util.ZipFileDownloaderListener

internal class AssetsDownloadListener(
    private val activity: BookReaderActivity,
    private val dialog: ProgressBarDialog,
    private val handler: (() -> Unit)?,
    private val failHandler: (() -> Unit)?
) : ZipFileDownloaderListener {

    override fun zipFileDownloading(percentage: Int) {
        activity.runOnUiThread {
            dialog.setProgress(percentage)
        }
    }

    override fun zipFileDownloadCompleted() {
        activity.runOnUiThread {
            dialog.dismiss()

            val title = activity.resources.getString(R.string.download_finished)
            val message = activity.resources.getString(R.string.assets_downloaded_message)
            activity.showMessageDialog(title, message)

            // This runs only after the message dialog has been requested, and on the UI thread; a
            // null handler is skipped.
            handler?.invoke()
        }
    }

    override fun zipFileFailed() {
        activity.runOnUiThread {
            dialog.dismiss()

            val title = activity.resources.getString(R.string.download_failed)
            val message = activity.resources.getString(R.string.check_internet_message)
            activity.showMessageDialog(title, message)

            failHandler?.invoke()
        }
    }
}
