/*
 * Handles the store version check. When the reply is HTTP 200 and its body is an integer greater
 * than the saved version, it downloads the full store JSON and hands versionNo to
 * StoreJsonDownloaded to save.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import java.net.HttpURLConnection

class StoreVersionResponseHandler(private val activity: LaunchActivity) : (Boolean, Int, String?) -> Unit {

    override fun invoke(ok: Boolean, responseCode: Int, data: String?) {
        if(ok && responseCode == HttpURLConnection.HTTP_OK){
            // A null or non-numeric body such as "abc" does nothing; an equal version, such as
            // saved 5 and reply 5, skips the download.
            data?.toIntOrNull()?.let { versionNo ->
                if(activity.app.getStoreVersionNo() < versionNo) {
                    httpGetJSON(activity, "https://cdn.bookstore.example/books/store/tamil/store_tamil.json",
                        StoreJsonDownloaded(activity, versionNo)
                    )
                }
            }
        }
    }
}
