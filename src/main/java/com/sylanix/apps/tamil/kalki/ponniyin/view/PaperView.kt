package com.sylanix.apps.tamil.kalki.ponniyin.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.PageVO
import com.sylanix.apps.tamil.kalki.ponniyin.reader.utils.RenderingEngine

/**
 * One page of the reader. It has no background of its own, so the reader's page background shows
 * through; the text and images come from the engine.
 */
class PaperView : View {

    private var renderingEngine: RenderingEngine? = null
    private var currentPage: PageVO? = null
    private var pageCount = 0
    private var pageNumber = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setEngine(engine: RenderingEngine) {
        renderingEngine = engine
        // Redrawn at once. The page and its count may still be unset, in which case onDraw draws
        // nothing.
        invalidate()
    }

    fun setTotalPages(totalPages: Int) {
        // No redraw here. The new count shows on the next draw, such as the one setPage triggers.
        pageCount = totalPages
    }

    /**
     * The number shown to the reader, so it starts at 1.
     */
    fun setPageIndex(pageIndex: Int) {
        // Like setTotalPages, this waits for the next draw.
        pageNumber = pageIndex
    }

    fun setPage(page: PageVO) {
        currentPage = page
        invalidate()
    }

    /**
     * Nothing is drawn until both the engine and the page are set. The page number is left out
     * while either count is still 0.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val engine = renderingEngine ?: return
        val page = currentPage ?: return

        engine.drawPage(canvas, page)
        // Page 0 or an unset count hides the number rather than showing "0 / 0".
        if (pageNumber > 0 && pageCount > 0) {
            engine.drawPageNumber(canvas, pageNumber, pageCount, width, height)
        }
    }
}
