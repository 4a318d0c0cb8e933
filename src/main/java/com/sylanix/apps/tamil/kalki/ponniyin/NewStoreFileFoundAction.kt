/*
 * Wraps a store JSON object as a no-argument callback that passes it to updateStore.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import org.json.JSONObject

class NewStoreFileFoundAction(private val activity: LaunchActivity, private val data: JSONObject) : () -> Unit {

    override fun invoke() {
        activity.updateStore(data)
    }

}
