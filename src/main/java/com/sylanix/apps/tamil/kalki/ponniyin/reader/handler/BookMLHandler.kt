/*
 * Collects parser callbacks into the BMLChapter it was given. Title, description and page heading
 * are stored on the chapter. Headers, paragraphs, continuation lines and images are appended to
 * its contents in call order. The document and chapter boundary callbacks do nothing.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.reader.handler

import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.BMLChapter
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.BMLHeader
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.BMLImg
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.BMLPara
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.BMLParaNewLine

class BookMLHandler(val chapter: BMLChapter) : IBookMLHandler {

    override fun startDocument(title: String) {

    }

    override fun onTitle(title: String) {
        chapter.title = title
    }

    override fun onDesc(chapterDesc: String) {
        chapter.description = chapterDesc
    }

    override fun startChapter(chapterId: String) {

    }

    override fun onHeader1(header: String) {
        // All three header levels produce the same BMLHeader, so the level is not kept.
        chapter.contents.add(BMLHeader(header))
    }

    override fun onHeader2(header: String) {
        chapter.contents.add(BMLHeader(header))
    }

    override fun onHeader3(header: String) {
        chapter.contents.add(BMLHeader(header))
    }

    override fun onPageHeading(heading: String) {
        chapter.pageHeading = heading
    }

    override fun onPara(para: String) {
        chapter.contents.add(BMLPara(para))
    }

    override fun onParaLine(para: String) {
        chapter.contents.add(BMLParaNewLine(para))
    }

    override fun onImg(url: String) {
        chapter.contents.add(BMLImg(url, ""))
    }

    // The copyright line belongs to the image added just before it
    override fun onImgCr(cr: String) {
        val tag = chapter.contents.lastOrNull()
        if (tag != null && tag is BMLImg) {
            tag.copyRightReference = cr
        }
    }

    override fun endChapter() {

    }

    override fun endDocument() {

    }

}
