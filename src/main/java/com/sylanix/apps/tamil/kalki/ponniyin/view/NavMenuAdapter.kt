package com.sylanix.apps.tamil.kalki.ponniyin.view

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.data.BookMeta
import com.sylanix.apps.tamil.kalki.ponniyin.data.SectionMeta

/**
 * Sections are the groups and their chapter titles the children. sectionId and chapterId are
 * 1-based like the reader's, while list positions are 0-based, so section 2 is group 1. Changing
 * them only shows after notifyDataSetChanged.
 */
class NavMenuAdapter(private val activity: Activity, private val bookMeta: BookMeta,
                     var sectionId: Int, var chapterId: Int) : BaseExpandableListAdapter() {

    override fun getGroupCount(): Int = bookMeta.sections.size

    override fun getChildrenCount(groupPosition: Int): Int = bookMeta.sections[groupPosition].chapters.size

    override fun getGroup(groupPosition: Int): SectionMeta = bookMeta.sections[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): String =
            bookMeta.sections[groupPosition].chapters[childPosition]

    /**
     * The ids are list positions and not stable, which matches hasStableIds returning false.
     */
    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    /**
     * Child ids repeat in every group. That is acceptable only while hasStableIds is false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    // Must be true, or the list never calls the reader's child click listener.
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        // Reused rows keep the colour and typeface of their last bind, so setHighlight resets both
        // every time.
        val view = convertView ?: LayoutInflater.from(activity)
                .inflate(android.R.layout.simple_expandable_list_item_1, parent, false)

        view.findViewById<TextView>(android.R.id.text1).also {
            it.text = getGroup(groupPosition).title
            // Groups are 0-based and sectionId is 1-based, so section 2 is highlighted at group 1.
            setHighlight(it, groupPosition + 1 == sectionId)
        }
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(activity)
                .inflate(android.R.layout.simple_list_item_1, parent, false)

        view.findViewById<TextView>(android.R.id.text1).also {
            it.text = getChild(groupPosition, childPosition)
            // A chapter is highlighted only inside the current section. The same chapter number in
            // another section stays plain.
            setHighlight(it, groupPosition + 1 == sectionId && childPosition + 1 == chapterId)
        }
        return view
    }

    /**
     * Rows are reused, so a row's own colours are kept in its tag the first time it is bound and
     * put back whenever it is not the current one.
     */
    private fun setHighlight(textView: TextView, highlighted: Boolean) {
        // The colours are stored on the first bind. Read later, textColors could already be the
        // highlight colour. The tag of these rows must hold nothing else.
        val defaultColors = textView.tag as? ColorStateList ?: textView.textColors.also { textView.tag = it }

        if (highlighted) {
            textView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary))
            // A null typeface with a style keeps the default family and changes only the weight.
            textView.setTypeface(null, Typeface.BOLD)
        } else {
            textView.setTextColor(defaultColors)
            textView.setTypeface(null, Typeface.NORMAL)
        }
    }
}
