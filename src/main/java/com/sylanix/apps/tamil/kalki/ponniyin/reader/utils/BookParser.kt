/*
 * Turns one chapter of a marker-based text book into a laid-out ChapterVO. parse reads the whole
 * book and scans it line by line, feeding a BookMLHandler only while inside the requested chapter.
 * loadChapter then hands the filled BMLChapter to a new ProcessingEngine, which splits it into
 * pages using the given Paint and sizes. The layout step changes the Paint's textSize and leaves
 * it at paraFontSize afterwards.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.reader.utils

import android.content.res.AssetManager
import android.graphics.Paint
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.BMLChapter
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.ChapterVO
import com.sylanix.apps.tamil.kalki.ponniyin.reader.handler.BookMLHandler
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

class BookParser(private val bookURI: String, private val imgRootPath: String, private val assetManager: AssetManager) {

    /**
     * Each call parses the book again from the start; nothing is cached between chapters.
     */
    fun loadChapter(packaged: Boolean, chapterId: Int, paint: Paint, contentWidth: Float, contentHeight: Float,
                    pageHeaderFontSize: Float, titleFontSize: Float, headerFontSize: Float, paraFontSize: Float,
                    lineSpace: Float): ChapterVO {
        val chapter = parse(chapterId, packaged)
        val processingEngine = ProcessingEngine(paint, contentWidth, contentHeight, pageHeaderFontSize, titleFontSize, headerFontSize, paraFontSize, lineSpace)
        return processingEngine.processChapter(chapter, imgRootPath)
    }

    private fun parse(chapterId: Int, packaged: Boolean): BMLChapter {
        // packaged decides how bookURI is resolved: as an asset path when true, as a file system
        // path otherwise.
        val inputStream = if (packaged) {
            assetManager.open(bookURI)
        } else {
            File(bookURI).inputStream()
        }

        val handler = BookMLHandler(BMLChapter(chapterId))
        // Becomes true at the requested chapter's marker. Until then every text line and every tag
        // except book and para is skipped.
        var parsing = false

        // The whole book is read into memory as lines before scanning starts.
        BufferedReader(InputStreamReader(inputStream, "UTF-8")).readLines().let { lines->
            // Set by a para marker; only the next text line starts a new paragraph
            var isPara = false

            lines.forEach {
                // A marker line splits into an empty first chunk, the keyword and the value, e.g.
                // ~~title~~Foo gives "", "title", "Foo". Keywords not listed below are ignored.
                if (it.indexOf("~~") == 0) {
                    it.split("~~").let { chunk ->
                        when (chunk[1]) {
                            "book" -> handler.startDocument(chunk[2])

                            "title" -> {
                                if (parsing) {
                                    handler.onTitle(chunk[2])
                                }
                            }

                            "desc" -> {
                                if (parsing) {
                                    handler.onDesc(chunk[2])
                                }
                            }

                            "chapter" -> {
                                // Markers whose id is not a number are skipped, so they neither
                                // start nor end the chapter.
                                chunk[2].toIntOrNull()?.let { parsedId ->
                                    if (parsedId == chapterId) {
                                        handler.startChapter(chapterId.toString())
                                        parsing = true
                                    } else {
                                        // The first other chapter marker after the requested one
                                        // ends the scan. Returning here leaves the inline forEach
                                        // and let and exits parse with the collected chapter.
                                        if (parsing) {
                                            handler.endChapter()
                                            handler.endDocument()

                                            return handler.chapter
                                        }
                                    }
                                }
                            }

                            "header1" -> {
                                if (parsing) {
                                    handler.onHeader1(chunk[2])
                                }
                            }

                            "header2" -> {
                                if (parsing) {
                                    handler.onHeader2(chunk[2])
                                }
                            }

                            "header3" -> {
                                if (parsing) {
                                    handler.onHeader3(chunk[2])
                                }
                            }

                            "page_heading" -> {
                                if (parsing) {
                                    handler.onPageHeading(chunk[2])
                                }
                            }

                            "para" -> {
                                // Not guarded by parsing, so the flag can be set outside the
                                // chapter and is cleared only by the next text line read while
                                // parsing.
                                isPara = true
                            }

                            "img" -> {
                                if (parsing) {
                                    handler.onImg(chunk[2])
                                }
                            }

                            "imgcr" -> {
                                if (parsing) {
                                    handler.onImgCr(chunk[2])
                                }
                            }
                        }
                    }
                } else {
                    // The first text line after a para marker opens a paragraph. Later lines, up
                    // to the next para marker, become continuation lines.
                    if (parsing) {
                        if (isPara) {
                            handler.onPara(it)
                            isPara = false
                        } else {
                            handler.onParaLine(it)
                        }
                    }
                }
            }
        }
        // Reached when the requested chapter is the last one or is never found; endChapter is not
        // called on this path, and in the not-found case nothing was added to the chapter.
        handler.endDocument()
        return handler.chapter
    }



}
