/*
 * Holds the fixed base addresses the app uses for its API server, content, article images and the
 * two audio-book locations.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

object AppConstants {
    const val ServerURL : String = "http://api.example"
    const val ContentURL : String = "https://content.example/"
    const val ArticleImagesUrl : String = "https://cdn.example/articles/"
    const val audioBookUrl: String = "https://cdn.example/audio-book/tamil/"
    const val audioArticleUrl: String = "https://cdn.example/audio-book/"
}
