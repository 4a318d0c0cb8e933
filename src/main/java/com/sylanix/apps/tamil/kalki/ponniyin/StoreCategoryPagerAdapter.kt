package com.sylanix.apps.tamil.kalki.ponniyin

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.sylanix.apps.tamil.kalki.ponniyin.fragments.CategoryFragment

/**
 * Gives a new page for each request, as the pager asks again for a page it has dropped; one page
 * per store category.
 */
class StoreCategoryPagerAdapter(activity : LaunchActivity, private val pageCount: Int) : FragmentStateAdapter(activity) {
    override fun getItemCount(): Int = pageCount
    override fun createFragment(position: Int): Fragment = CategoryFragment.newInstance(position)
}
