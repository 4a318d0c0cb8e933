package com.sylanix.apps.tamil.kalki.ponniyin

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer

/**
 * Opens the app as the launcher does, with the content stand-in server answering, then saves a
 * screenshot of each tab under target/ and prints the tab titles and the rows each tab shows.
 * Kept out of the normal test run: `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // There is no @Before here, so the server is started directly.
        StandInServer.start()
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        settle(3000)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        val pager = activity.findViewById<ViewPager2>(R.id.book_launch_viewpager)
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text.toString() })
        for (index in 0 until tabs.tabCount) {
            // false jumps straight to the page with no smooth scroll.
            pager.setCurrentItem(index, false)
            settle(1500)
            screenshot(activity, "start-tab$index")
            // ViewPager2's FragmentStateAdapter tags its fragments "f" plus the item id, which by
            // default is the position.
            val fragment = activity.supportFragmentManager.findFragmentByTag("f$index")
            val list = fragment?.view?.findViewById<RecyclerView>(R.id.articles_home_list)
            // Each row shows whichever of the three title views it has, or null when it has none.
            val rows = (0 until (list?.childCount ?: 0)).map { row ->
                list!!.getChildAt(row).findViewById<TextView>(R.id.fragment_section_title)?.text
                    ?: list.getChildAt(row).findViewById<TextView>(R.id.fragment_promo_app_title)?.text
                    ?: list.getChildAt(row).findViewById<TextView>(R.id.promoTitle)?.text
            }
            println("Tab $index '${tabs.getTabAt(index)!!.text}': $rows")
        }
        println("Dialogs: " + org.robolectric.shadows.ShadowDialog.getShownDialogs().size)
    }
}
