/*
 * Handles the result of the store JSON download. On success with HTTP 200 and a non-null object,
 * it writes the object to store_tamil.json in the app's files directory, replacing any earlier
 * copy, then passes it on to newStoreFileFound. A failure, any other code or a null body leaves
 * both the file and the saved version as they were.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONObject

class StoreJsonDownloaded(private val activity: LaunchActivity, private val versionNo: Int) : (Boolean, Int, JSONObject?, JSONArray?) -> Unit {
    override fun invoke(ok: Boolean, responseCode: Int, response: JSONObject?, responseArray: JSONArray?) {
        if(ok && responseCode == HttpURLConnection.HTTP_OK){
            response?.let {
                val file = File(activity.filesDir.absoluteFile.toString(), "store_tamil.json")
                FileOutputStream(file).use { it.write(response.toString().toByteArray()) }
                // The version is saved only after the write has finished, so a write that throws
                // keeps the old number and a later version check downloads again.
                activity.app.setStoreVersionNo(versionNo)
                activity.newStoreFileFound(response)
            }
        }
    }
}
