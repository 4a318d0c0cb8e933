/*
 * Callbacks a line-based book reader fires as it walks a book: document and chapter boundaries,
 * chapter metadata, and each header, paragraph, line and image in order.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.reader.handler

interface IBookMLHandler {
    fun startDocument(title: String)

    fun onTitle(title: String)

    fun onDesc(chapterDesc: String)

    fun startChapter(chapterId: String)

    fun onHeader1(header: String)

    fun onHeader2(header: String)

    fun onHeader3(header: String)

    fun onPageHeading(heading: String)

    fun onPara(para: String)

    fun onParaLine(para: String)

    fun onImg(url: String)

    fun onImgCr(cr: String)

    fun endChapter()

    fun endDocument()
}
