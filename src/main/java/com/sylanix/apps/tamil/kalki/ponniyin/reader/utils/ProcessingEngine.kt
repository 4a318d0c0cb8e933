/*
 * Lays out a parsed chapter into pages of drawing commands, measuring text with a shared Paint.
 * processChapter emits the title and optional description, then reorders paragraph markers with
 * processParaNewLines. It then walks the contents, wrapping text through processText and
 * justifying full lines with addSpaces, while tracking the height used on the current page. When
 * the next line or image would overflow contentHeight, preparePageVO starts a page that opens with
 * the page heading. processText measures with the Paint's current textSize, so each caller sets
 * the size first.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.reader.utils

import android.graphics.Paint
import com.sylanix.apps.tamil.kalki.ponniyin.CommandType
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.BMLChapter
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.BMLHeader
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.BMLImg
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.BMLPara
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.BMLParaNewLine
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.BMLTag
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.ChapterVO
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.CommandVO
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.PageVO
import kotlin.math.ceil

class ProcessingEngine(private val paint: Paint, private val contentWidth: Float, private val contentHeight: Float,
                       private val pageHeaderFontSize: Float, private val titleFontSize: Float,
                       private val headerFontSize: Float, private val paraFontSize: Float, private val lineSpace: Float) {


    fun processChapter(chapter: BMLChapter, rootPath: String): ChapterVO {
        val chapterVO = ChapterVO()

        // Height used on the current page; each text line adds its font size plus lineSpace.
        var usedHeight = 0f
        paint.textSize = titleFontSize
        val spaceMeasureForTitle = paint.measureText(" ")

        paint.textSize = headerFontSize
        val spaceMeasureForHeader = paint.measureText(" ")

        paint.textSize = paraFontSize
        val spaceMeasureForPara = paint.measureText(" ")


        // The first page gets no ChapterPageHeading command; only pages made by preparePageVO
        // start with one.
        var pageVO = PageVO()
        chapterVO.pages.add(pageVO)

        // The local functions share usedHeight and pageVO with the loop below; prepareNewPage
        // reassigns pageVO so later commands land on the new page.
        fun addNewLine(fontSize: Float) {
            usedHeight += fontSize + lineSpace
            pageVO.addCommand("", CommandType.NewLine)
        }

        // This helper never checks contentHeight, so the title and description always stay on the
        // first page.
        fun addCommand(script: String, command: CommandType, font: Float, spaceMeasure: Float) {
            paint.textSize = font
            val processedTexts = processText(script, spaceMeasure)

            processedTexts.forEach { sentence->
                usedHeight += font + lineSpace
                pageVO.addCommand(sentence, command)
            }
        }

        fun prepareNewPage(nextElementHeight: Float) {
            pageVO = preparePageVO(chapterVO, chapter)
            usedHeight = nextElementHeight
        }

        addCommand(chapter.title, CommandType.ChapterTitle, titleFontSize, spaceMeasureForTitle)
        addNewLine(titleFontSize)

        if (chapter.description.isNotBlank()) {
            addCommand(chapter.description, CommandType.ChapterDesc, paraFontSize, spaceMeasureForPara)
            addNewLine(paraFontSize)
        }


        // The branches below measure with the current textSize, so the paragraph size is set here
        // and restored after each header.
        paint.textSize = paraFontSize
        // Reorders chapter.contents in place.
        processParaNewLines(chapter.contents)

        chapter.contents.forEach {
            if (it is BMLPara || it is BMLParaNewLine) {
                val processedTexts = processText(it.script, spaceMeasureForPara)
                processedTexts.forEach { sentence ->
                    usedHeight += paraFontSize

                    // Example: contentHeight 1000, usedHeight 990 and paraFontSize 20 give 1010,
                    // which overflows. With pageHeaderFontSize 24 and lineSpace 8, the new page
                    // starts at 24 + 8 + 20 = 52, then reaches 60 after the next step.
                    if (usedHeight > contentHeight) {
                        prepareNewPage(pageHeaderFontSize + lineSpace + paraFontSize)
                    }

                    usedHeight += lineSpace
                    pageVO.addCommand(sentence, CommandType.Paragraph)
                }

                // After the reordering, a BMLPara closes its run of lines, so only it is followed
                // by a blank line.
                if (it !is BMLParaNewLine) {
                    addNewLine(paraFontSize)
                }
            } else if (it is BMLHeader) {
                paint.textSize = headerFontSize
                val processedTexts = processText(it.script, spaceMeasureForHeader)

                processedTexts.forEach { sentence ->
                    usedHeight += headerFontSize

                    if (usedHeight > contentHeight) {
                        prepareNewPage(pageHeaderFontSize + lineSpace + headerFontSize)
                    }

                    usedHeight += lineSpace
                    // Every header level arrives as BMLHeader and is emitted as Header1.
                    pageVO.addCommand(sentence, CommandType.Header1)
                }

                addNewLine(paraFontSize)
                paint.textSize = paraFontSize
            } else if(it is BMLImg) {
                // An image's height is taken as half the content width, whatever its real size.
                usedHeight += (contentWidth * 0.5f)

                // The copyright line below the image is counted too, so it stays on the page.
                if (usedHeight + lineSpace + paraFontSize > contentHeight) {
                    prepareNewPage(pageHeaderFontSize + lineSpace + (contentWidth * 0.5f))
                }

                usedHeight += lineSpace
                pageVO.addCommand(rootPath + it.script, CommandType.Image)

                usedHeight += paraFontSize + lineSpace
                pageVO.addCommand(it.copyRightReference, CommandType.ImageCR)
            }
        }

        return chapterVO
    }

    // Swaps each paragraph with the para-line that follows it
    private fun processParaNewLines(contents: MutableList<BMLTag>) {
        // Because the scan goes forward, a BMLPara moves to the end of its run: Para, Line, Line
        // becomes Line, Para, Line at i = 1 and then Line, Line, Para at i = 2.
        for (i in contents.indices) {
            val tag = contents[i]

            if (i > 0 && tag is BMLParaNewLine) {
                val prev = contents[i - 1]
                if (prev is BMLPara) {
                    contents[i - 1] = BMLParaNewLine(prev.script)
                    contents[i] = BMLPara(tag.script)
                }
            }
        }
    }


    private fun preparePageVO(chapter: ChapterVO, bmlChapter: BMLChapter): PageVO {
        val pageVO = PageVO()
        chapter.pages.add(pageVO)

        // Headings longer than 32 characters keep their first 29 plus two dots, so a 40-character
        // heading becomes 31 characters; one of exactly 32 is kept whole.
        val headerTitle = if (bmlChapter.pageHeading.length > 32) {
            bmlChapter.pageHeading.substring(0, 29) + ".."
        } else {
            bmlChapter.pageHeading
        }

        pageVO.commands.add(CommandVO(CommandType.ChapterPageHeading, headerTitle))

        return pageVO
    }


    private fun processText(text: String, spaceMeasureWidth: Float): Array<String> {
        val sentences = mutableListOf<String>()
        var lineWidth = 0f

        val sb = StringBuilder()
        val wordsArray = text.split(" ")
        wordsArray.forEach { word ->
            val wordMeasureWidth = paint.measureText(word)

            // The lineWidth > 0 test puts a first word on the line even when it alone is wider
            // than contentWidth.
            if (lineWidth > 0f && lineWidth + wordMeasureWidth + spaceMeasureWidth > contentWidth) {
                // Lines filled beyond half the width are justified
                val sentence = if (lineWidth > (contentWidth * 0.5)) {
                    // Example: contentWidth 300, lineWidth 280 and a space width of 6 give ceil(20
                    // / 6) = 4 extra spaces.
                    addSpaces(sb.toString().trim(), ceil((contentWidth - lineWidth) / spaceMeasureWidth).toInt())
                } else {
                    sb.toString().trim()
                }

                sentences.add(sentence)
                sb.clear()
                lineWidth = 0f
            }
            sb.append("$word ")
            lineWidth += wordMeasureWidth + spaceMeasureWidth
        }

        // The last line is never justified, and an empty text still yields one empty line.
        sentences.add(sb.toString().trim())
        return sentences.toTypedArray()
    }

    // Spreads the extra spaces round-robin over the gaps between words
    private fun addSpaces(para: String, spaces: Int): String {
        var spaceRequired = spaces
        val splitParas = para.split(" ").toMutableList()

        if (splitParas.size == 1) {
            return para
        }

        var index = 0
        while (true) {
            // Splitting removed the gaps, so besides the extra spaces one space per gap is
            // restored: the loop runs spaces + size - 1 times. For "a b c" with 2 spaces it runs 4
            // times at indexes 0, 1, 0, 1, giving "a  b  c".
            if (spaceRequired + splitParas.size - 1 > 0) {
                spaceRequired--
                splitParas[index] = "${splitParas[index]} "

                index++
                if (index >= splitParas.size - 1) {
                    // The index wraps before the last word, so no space is appended after it.
                    index = 0
                }
            } else {
                break
            }
        }

        val newPara = StringBuilder()
        splitParas.forEach {
            newPara.append(it)
        }

        return newPara.toString()
    }

}
