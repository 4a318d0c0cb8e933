package com.sylanix.apps.tamil.kalki.ponniyin

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.sylanix.apps.tamil.kalki.ponniyin.fragments.CategoryFragment

/**
 * Gives a new page for each request, as the pager asks again for a page it has dropped; the array
 * sets the page count.
 */
class StoreCategoryPagerAdapter(activity : LaunchActivity, private val fragments: Array<CategoryFragment>) : FragmentStateAdapter(activity) {
    override fun getItemCount(): Int = fragments.size
    override fun createFragment(position: Int): Fragment = CategoryFragment.newInstance(position)
}
