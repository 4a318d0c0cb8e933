/*
 * Turns a search term into a launch of the search screen, carrying the current book id and the
 * term as extras.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import android.content.Intent

internal class SearchTermHandler(private val activity: BookReaderActivity) : (String) -> Unit {
    override fun invoke(searchTerm: String) {
        val intent = Intent(activity, BookSearchActivity::class.java)
        intent.putExtra("BOOK_ID", activity.bookId)
        intent.putExtra("KEYWORD", searchTerm)
        activity.startActivity(intent)
    }
}
