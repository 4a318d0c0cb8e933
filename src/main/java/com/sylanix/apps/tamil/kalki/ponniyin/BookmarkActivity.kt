/*
 * Shows the user's bookmarks in two swipeable tabs, reader book and audio book, under a toolbar
 * tinted with the accent colour that closes the screen when tapped. The ViewPager2 gets its pages
 * from the inner adapter, and TabLayoutMediator labels each tab by its position. The ad banner is
 * shown or hidden from the application's ad and bookmark state before the toolbar and pager are
 * set up.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.sylanix.apps.tamil.kalki.ponniyin.fragments.FragmentBookMarkAudioBook
import com.sylanix.apps.tamil.kalki.ponniyin.fragments.FragmentBookMarkReader

class BookmarkActivity : AppCompatActivity() {

    /**
     * Records whether showBanner has already run for this activity, so adBannerVisibility never
     * loads a second banner; it goes back to false whenever the banner is hidden.
     */
    private var isAdViewShowing = false
    private lateinit var viewPagerAdapter: BookmarkViewPagerAdapter
    private lateinit var app : ReaderApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmark)

        // This must be set before adBannerVisibility, which reads adsRemoved and both bookmark
        // lists from it; reading the lateinit field earlier would throw.
        app = application as ReaderApplication
        adBannerVisibility()

        // setDefaultNightMode applies to the whole app, not just this screen, so this forces the
        // light theme whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        val colorAccent = ContextCompat.getColor(this, R.color.colorAccent)
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.bookmarks_toolbar).title = "Bookmarks"
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.bookmarks_toolbar).setTitleTextColor(colorAccent)
        val drawable = ContextCompat.getDrawable(this, R.drawable.btn_back_material)
        // BlendModeColorFilter needs API 29 (Q); older devices get the deprecated PorterDuff call
        // with the same SRC_ATOP tint, so the back arrow takes the accent colour either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable?.colorFilter = BlendModeColorFilter(colorAccent, BlendMode.SRC_ATOP)
        } else {
            @Suppress("DEPRECATION")
            drawable?.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP)
        }
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.bookmarks_toolbar).navigationIcon = drawable
        // The listener is set on the whole toolbar, so a tap anywhere on it closes the screen; the
        // back icon takes its own taps and gets the same.
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.bookmarks_toolbar).setOnClickListener {
            finish()
        }
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.bookmarks_toolbar).setNavigationOnClickListener { finish() }

        viewPagerAdapter = BookmarkViewPagerAdapter(this)
        findViewById<ViewPager2>(R.id.view_book_mark_view_pager).adapter = viewPagerAdapter
        // The mediator needs the adapter already set on the pager; attach() links the tabs to the
        // pages and keeps them in step.
        TabLayoutMediator(
            findViewById<TabLayout>(R.id.view_bookmark_tab_layout),
            findViewById<ViewPager2>(R.id.view_book_mark_view_pager)
        ) { tab, position ->
            tab.text = when(position){
                // Position 0 is labelled for the reader book; every other position, which here can
                // only be 1, is labelled for the audio book.
                0 ->  "Reader Book"
                else -> "Audio Book"
            }
        }.attach()
    }

    /**
     * Always holds exactly two pages. Each fragment is built with the Application: position 0
     * lists the reader bookmarks, and any other position lists the audio ones.
     */
    inner class BookmarkViewPagerAdapter(var context: Context) : FragmentStateAdapter(this@BookmarkActivity) {
        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment {
            // Return a NEW fragment instance in createFragment(int)
            return when(position){
                0 -> FragmentBookMarkReader(application)
                else -> FragmentBookMarkAudioBook(application)
            }
        }

    }

    /**
     * Rules, in order: with ads removed the banner is hidden; if either bookmark list is empty it
     * is hidden, so 3 reader bookmarks and 0 audio bookmarks hide it. Only when both lists have
     * entries and no banner is showing yet is showBanner called.
     */
    fun adBannerVisibility(){
        if(app.adsRemoved) {
            findViewById<LinearLayout>(R.id.store_bookmark_ad_banner).visibility = View.GONE
            isAdViewShowing = false
            return
        }

        if(app.readerBookMarks.isEmpty() || app.getAudioBookMarks().isEmpty() ) {
            findViewById<LinearLayout>(R.id.store_bookmark_ad_banner).visibility = View.GONE
            isAdViewShowing = false
            return
        }

        if(!isAdViewShowing){
            val adView = findViewById<LinearLayout>(R.id.store_bookmark_ad_banner)
            showBanner(this, adView)
            isAdViewShowing = true
        }
    }
}
