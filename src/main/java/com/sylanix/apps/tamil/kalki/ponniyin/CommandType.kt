/*
 * Names the ten kinds of element, from chapter titles to images and line breaks.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

enum class CommandType {
    ChapterTitle,
    ChapterPageHeading,
    ChapterDesc,
    Paragraph,
    Header1,
    Header2,
    Header3,
    Image,
    ImageCR,
    NewLine
}
