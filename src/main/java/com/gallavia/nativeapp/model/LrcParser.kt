package com.gallavia.nativeapp.model

/**
 * Reads LRC text into timed lines. A line may carry several "[mm:ss.xx]" stamps, each giving one
 * LyricLine with the same text. Lines without a stamp and metadata tags such as "[ar:Artist]" give
 * nothing, so text without any timed line parses to an empty list.
 */
object LrcParser {
    private val leadingStamps = Regex("^((?:\\[\\d+:\\d{1,2}(?:[.:]\\d{1,3})?])+)(.*)$")
    private val stamp = Regex("\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?]")

    fun parse(raw: String): List<LyricLine> {
        val lines = mutableListOf<LyricLine>()
        raw.lines().forEach { line ->
            val match = leadingStamps.find(line.trim()) ?: return@forEach
            val text = match.groupValues[2].trim()
            stamp.findAll(match.groupValues[1]).forEach { s ->
                val minutes = s.groupValues[1].toLong()
                val seconds = s.groupValues[2].toLong()
                // ".5" is 500 ms, ".45" is 450 ms and ".456" is 456 ms.
                val millis = s.groupValues[3].padEnd(3, '0').toLong()
                lines.add(LyricLine(timeMs = (minutes * 60 + seconds) * 1000 + millis, text = text))
            }
        }
        // sortedBy is stable, so lines sharing a stamp keep their order in the text.
        return lines.sortedBy { it.timeMs }
    }
}
