/*
 * Checks LrcParser.parse. Each timestamp on a line gives its own LyricLine, and the result is
 * sorted by time. Tag lines, unstamped lines and blank lines are dropped, and text with no timed
 * line gives an empty list.
 */
package com.gallavia.nativeapp.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LrcParserTest {

    @Test
    fun severalStampsOnALineOutOfOrderStampsAndTags() {
        // [00:05.5] becomes 5,500 ms, with one fraction digit read as tenths. [01:02.345] becomes
        // 62,345 ms, with three digits read as milliseconds. A stamp with no text still gives a
        // line with empty text.
        val raw = """
            [ar:Luna Verde]
            [ti:Marea Alta]
            [00:10.20][00:31.40]Marea alta, llévame contigo
            [00:05.5]y el puerto se queda sin voz
            a line without a stamp
            [01:02.345]

            [00:01.00]Sube la marea alta
        """.trimIndent()

        val lines = LrcParser.parse(raw)

        assertEquals(
            listOf(
                LyricLine(1_000, "Sube la marea alta"),
                LyricLine(5_500, "y el puerto se queda sin voz"),
                LyricLine(10_200, "Marea alta, llévame contigo"),
                LyricLine(31_400, "Marea alta, llévame contigo"),
                LyricLine(62_345, "")
            ),
            lines
        )
    }

    @Test
    fun textWithoutTimedLinesGivesNoLines() {
        assertTrue(LrcParser.parse("[ar:Someone]\nJust plain words\nand more").isEmpty())
    }
}
