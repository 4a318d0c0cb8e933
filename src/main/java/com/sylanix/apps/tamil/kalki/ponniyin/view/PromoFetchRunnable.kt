/*
 * Downloads the promo JSON and flattens its sections into one list for the fragment: each section
 * gives a title-only entry followed by one entry per app object. For section A with two apps and B
 * with none, the list is [A, app1, app2, B].
 */
package com.sylanix.apps.tamil.kalki.ponniyin.view

import androidx.fragment.app.FragmentActivity
import com.sylanix.apps.tamil.kalki.ponniyin.httpGetJSON
import com.sylanix.apps.tamil.kalki.ponniyin.view.CategoryFragment.AppDataPromo

internal class PromoFetchRunnable(
    private val activity: FragmentActivity?,
    private val fragment: CategoryFragment
) : Runnable {
    override fun run() {
        if (activity != null) {
            httpGetJSON(
                activity,
                "https://cdn.publisher.example/samayal/promo_samayal.json"
            ) { status, status_code, data, _ ->
                if (status && status_code == 200 && data != null) {
                    val apps =
                        ArrayList<AppDataPromo>()
                    val sections = data.getJSONArray("sections")
                    for (i in 0 until sections.length()) {
                        val section = sections.getJSONObject(i)
                        // The run block scopes this header promo so the inner loop can declare its
                        // own promo.
                        run {
                            val promo =
                                AppDataPromo()
                            promo.section = section.getString("title")
                            apps.add(promo)
                        }
                        val appsData = section.getJSONArray("apps")
                        for (j in 0 until appsData.length()) {
                            val promo =
                                AppDataPromo()
                            promo.app = appsData.getJSONObject(j)
                            apps.add(promo)
                        }
                    }

                    fragment.populateAppListView(apps)
                }
            }
        }
    }
}
