/*
 * Callbacks reporting that a book item, or its read or listen action, was tapped, with its
 * category and list position.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.delegates

import com.sylanix.apps.tamil.kalki.ponniyin.data.CategoryData

interface LaunchBookDelegate {

    fun bookClicked(category: CategoryData, position: Int)

    fun readBookClicked(category: CategoryData, position: Int)

    fun listenBookClicked(category: CategoryData, position: Int)

}
