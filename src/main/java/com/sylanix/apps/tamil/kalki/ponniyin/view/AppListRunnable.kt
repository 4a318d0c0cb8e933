/*
 * A Runnable that, when run, puts an adapter on the fragment's articles_home_list RecyclerView to
 * show the given promo entries. Each entry's isApp flag picks its view type, the view type picks
 * which layout its holder inflates, and binding hands the entry at that position to the holder
 * together with the activity. It uses the fragment's view and activity through !!, so it must run
 * while both are attached, or it throws.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.view.CategoryFragment.AppDataPromo
import com.sylanix.apps.tamil.kalki.ponniyin.view.CategoryFragment.AppPromoViewHolder

class AppListRunnable(private val fragment: CategoryFragment, private val apps: List<AppDataPromo>) : Runnable {

    override fun run() {
        // findViewById goes through view!!, so this throws if the fragment has no view at the
        // moment the runnable runs.
        val articlesHomeList = fragment.view!!.findViewById<RecyclerView>(R.id.articles_home_list)
        articlesHomeList.adapter = object :
            RecyclerView.Adapter<AppPromoViewHolder?>() {
            // view type 0 is an app entry, any other is a title entry
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppPromoViewHolder {
                // Both branches build the holder with the same arguments. Only the inflated layout
                // differs: fragment_promo_app for type 0 and fragment_promo_title otherwise.
                return if (viewType == 0) {
                    AppPromoViewHolder(
                        LayoutInflater.from(fragment.context)
                            .inflate(R.layout.fragment_promo_app, parent, false),
                        viewType,
                        fragment.activity!!,
                        fragment.delegateAppPromo, apps
                    )
                } else {
                    AppPromoViewHolder(
                        LayoutInflater.from(fragment.context)
                            .inflate(R.layout.fragment_promo_title, parent, false),
                        viewType,
                        fragment.activity!!,
                        fragment.delegateAppPromo, apps
                    )
                }
            }

            override fun onBindViewHolder(holder: AppPromoViewHolder, position: Int) {
                // The same apps list drives both the item count and the binding, so positions line
                // up with list indexes.
                holder.setAppData(apps[position], fragment.activity!!)
            }

            override fun getItemCount(): Int {
                return apps.size
            }

            override fun getItemViewType(position: Int): Int {
                // For entries [app, title, app] this gives view types 0, 1, 0.
                return if (apps[position].isApp)
                    0
                else
                    1
            }
        }
    }
}
