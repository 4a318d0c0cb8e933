/*
 * Runs a single text GET on an async client and folds its two callbacks into one responder that
 * takes a success flag, the status code and the body.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.util

import android.app.Activity
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.TextHttpResponseHandler
import cz.msebera.android.httpclient.Header

object HTTPManager {

    /**
     * GETs url and hands the body to the responder as text, on the thread that called it.
     */
    fun getText(activity: Activity, url: String, responder: (Boolean, Int, String?) -> Unit) {
        // A new client for each call, so the retry settings apply to this request only.
        val client = AsyncHttpClient()
        // Allows up to 2 retries with 0 ms between them.
        client.setMaxRetriesAndTimeout(2, 0)
        client.get(activity, url, object : TextHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, responseString: String?) {
                responder(true, statusCode, responseString)
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable?) {
                // The failure body is dropped, so the text is null whenever the flag is false.
                responder(false, statusCode, null)
            }
        })
    }
}
