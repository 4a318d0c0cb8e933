package com.sylanix.apps.tamil.kalki.ponniyin.reader.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import com.sylanix.apps.tamil.kalki.ponniyin.CommandType
import com.sylanix.apps.tamil.kalki.ponniyin.logE
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.Element
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.ImageElement
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.PageVO
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.TextElement
import kotlin.math.max
import kotlin.math.min

/**
 * Draws the pages laid out by ProcessingEngine. Both must be given the same paint, font sizes,
 * line spacing and width (pageWidth here is contentWidth there), otherwise the lines land in other
 * places than the ones the pages were split for.
 */
class RenderingEngine(private val paint: Paint, private val lineSpace: Float, private val titleFontSize: Float,
                      private val headerFontSize: Float, private val paraFontSize: Float,
                      private val pageHeadingFontSize: Float, private val pageWidth: Float,
                      private var textColor: Int, private var secondaryColor: Int,
                      private val padding: Float, private val paddingTop: Float, private val hasImages: Boolean) {

    /**
     * Only pages built after this call get the new colours. Callers clear each page's
     * graphicElements so the pages are built again on the next draw.
     */
    fun setFontColor(textColor: Int, secondaryColor: Int) {
        this.textColor = textColor
        this.secondaryColor = secondaryColor
    }

    /**
     * Builds the page's elements on first use, then draws them. An empty element list is the
     * signal to build, so a page whose commands draw nothing is built again on every draw.
     */
    fun drawPage(canvas: Canvas, page: PageVO) {
        if (page.graphicElements.isEmpty()) {
            page.graphicElements.addAll(prepareElements(page))
        }

        page.graphicElements.forEach { element ->
            paint.color = element.color
            if (element is TextElement) {
                paint.textSize = element.textSize
                canvas.drawText(element.text, element.pointX, element.pointY, paint)
            } else if (element is ImageElement) {
                canvas.drawBitmap(element.image, element.pointX, element.pointY, paint)
            }
        }
    }

    /**
     * Draws "pageIndex / totalPages" centred near the bottom edge, in the page heading size and
     * the secondary colour, e.g. "3 / 12".
     */
    fun drawPageNumber(canvas: Canvas, pageIndex: Int, totalPages: Int, viewWidth: Int, viewHeight: Int) {
        val pageNumber = "$pageIndex / $totalPages"
        paint.textSize = pageHeadingFontSize
        paint.color = secondaryColor
        // Centred horizontally. With a 1080 view and a 120-wide number, x is 480. The baseline
        // sits half the heading size above the bottom edge.
        canvas.drawText(pageNumber, (viewWidth - paint.measureText(pageNumber)) * 0.5f,
                viewHeight - (pageHeadingFontSize * 0.5f), paint)
    }

    /**
     * Walks the commands in ProcessingEngine's order. Every line adds its font size, is drawn on
     * that baseline and then adds lineSpace, the same steps that filled usedHeight there.
     */
    private fun prepareElements(page: PageVO): List<Element> {
        val elements = mutableListOf<Element>()
        // Each line moves pointY down by its font size and draws on that baseline. Text therefore
        // hangs below paddingTop rather than starting on it.
        var pointY = paddingTop
        var lastType: CommandType? = null

        fun addLine(text: String, fontSize: Float, color: Int, centred: Boolean) {
            pointY += fontSize
            // Empty lines still take their height, but give no element.
            if (text.isNotEmpty()) {
                paint.textSize = fontSize
                val pointX = if (centred) {
                    // Centred text wider than pageWidth is clamped to the left padding. With
                    // pageWidth 1000 and text 600 wide, x is padding + 200.
                    padding + max(0f, (pageWidth - paint.measureText(text)) * 0.5f)
                } else {
                    padding
                }
                elements.add(TextElement(text, fontSize, color, pointX, pointY))
            }
            // lineSpace is added for empty lines too, matching the height ProcessingEngine counted
            // for them.
            pointY += lineSpace
        }

        page.commands.forEach { command ->
            when (command.type) {
                CommandType.ChapterPageHeading -> addLine(command.script, pageHeadingFontSize, secondaryColor, true)
                CommandType.ChapterTitle -> addLine(command.script, titleFontSize, textColor, true)
                CommandType.ChapterDesc -> addLine(command.script, paraFontSize, secondaryColor, false)
                CommandType.Paragraph -> addLine(command.script, paraFontSize, textColor, false)
                CommandType.Header1, CommandType.Header2, CommandType.Header3 ->
                    addLine(command.script, headerFontSize, textColor, false)
                CommandType.ImageCR -> addLine(command.script, paraFontSize, secondaryColor, true)
                CommandType.NewLine -> {
                    // ProcessingEngine gives the blank line after the title the title's size, and
                    // every other blank line the paragraph size.
                    pointY += (if (lastType == CommandType.ChapterTitle) titleFontSize else paraFontSize) + lineSpace
                }
                CommandType.Image -> {
                    // The image box is as wide as the page and half as high, e.g. 1000 x 500.
                    val boxHeight = pageWidth * 0.5f
                    // A null image still uses the whole box height below, so the lines after it
                    // stay where ProcessingEngine put them.
                    loadImage(command.script, pageWidth.toInt(), boxHeight.toInt())?.also { image ->
                        elements.add(ImageElement(image, textColor,
                                padding + (pageWidth - image.width) * 0.5f,
                                pointY + (boxHeight - image.height) * 0.5f))
                    }
                    pointY += boxHeight + lineSpace
                }
            }
            // Recorded after every command, NewLine included. A second blank line after a title
            // therefore gets the paragraph size.
            lastType = command.type
        }

        return elements
    }

    /**
     * Reads the image from the book's folder, scaled to fit inside maxWidth x maxHeight. Returns
     * null for books without images, for missing files and for files that do not decode; the
     * space for the image stays empty then.
     */
    private fun loadImage(path: String, maxWidth: Int, maxHeight: Int): Bitmap? {
        // Checked before any file is touched. A zero box would make the scale below zero.
        if (!hasImages || path.isBlank() || maxWidth <= 0 || maxHeight <= 0) {
            return null
        }

        try {
            // This first pass reads only the dimensions, not the pixels.
            val bounds = BitmapFactory.Options().also { it.inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            // A missing or undecodable file leaves no positive size here.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null
            }

            // Halves the decoded size while it still covers the box, so large files are not read
            // at full size.
            var sampleSize = 1
            // A 4000 x 3000 file in a 1000 x 500 box stops at sampleSize 4, because 4000 / 8 is
            // below 1000. It decodes at about 1000 x 750.
            while (bounds.outWidth / (sampleSize * 2) >= maxWidth && bounds.outHeight / (sampleSize * 2) >= maxHeight) {
                sampleSize *= 2
            }

            val decoded = BitmapFactory.decodeFile(path, BitmapFactory.Options().also { it.inSampleSize = sampleSize })
                    ?: return null

            // The scale keeps the aspect ratio and may exceed 1, so small images are enlarged. The
            // 1000 x 750 example becomes 666 x 500.
            val scale = min(maxWidth.toFloat() / decoded.width, maxHeight.toFloat() / decoded.height)
            val width = max(1, (decoded.width * scale).toInt())
            val height = max(1, (decoded.height * scale).toInt())
            if (width == decoded.width && height == decoded.height) {
                return decoded
            }

            val scaled = Bitmap.createScaledBitmap(decoded, width, height, true)
            // createScaledBitmap can return the same bitmap, and recycling it then would free the
            // result.
            if (scaled !== decoded) {
                decoded.recycle()
            }
            return scaled
        } catch (e: Exception) {
            logE(e, "Exception while loading the image $path")
        } catch (e: OutOfMemoryError) {
            logE(e, "Not enough memory to load the image $path")
        }
        return null
    }
}
