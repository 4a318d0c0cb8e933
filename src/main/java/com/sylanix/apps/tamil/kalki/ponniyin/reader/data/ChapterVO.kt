package com.sylanix.apps.tamil.kalki.ponniyin.reader.data

class ChapterVO  {
    /**
     * Declared as a read-only List, so pages can't be added through this property.
     */
    val pages:List<PageVO> = ArrayList<PageVO>()
}
