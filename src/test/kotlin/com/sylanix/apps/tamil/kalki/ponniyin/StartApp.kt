package com.sylanix.apps.tamil.kalki.ponniyin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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

    private fun settle(millis: Long) {
        val until = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun start() {
        StandInServer.start()
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        settle(3000)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        val pager = activity.findViewById<ViewPager2>(R.id.book_launch_viewpager)
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text.toString() })
        for (index in 0 until tabs.tabCount) {
            pager.setCurrentItem(index, false)
            settle(1500)
            val decor = activity.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            FileOutputStream(File("target/start-tab$index.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val fragment = activity.supportFragmentManager.findFragmentByTag("f$index")
            val list = fragment?.view?.findViewById<RecyclerView>(R.id.articles_home_list)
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
