package com.sylanix.apps.tamil.kalki.ponniyin

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.sylanix.apps.tamil.kalki.ponniyin.fragments.CategoryFragment

/**
 * Returns the instances that were passed in, indexed by page position, so the array order sets the
 * tab order.
 */
class StoreCategoryPagerAdapter(activity : LaunchActivity, private val fragments: Array<CategoryFragment>) : FragmentStateAdapter(activity) {
    override fun getItemCount(): Int = fragments.size
    override fun createFragment(position: Int): Fragment = fragments[position]
}
