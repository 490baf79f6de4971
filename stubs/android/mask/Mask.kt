/*
 * A small stand-in for an input-mask library that no registry serves, written from its callers:
 * the formatting core behind MaskInput, kept free of Android types.
 */
package mask

/**
 * One parsed format. In `[...]` each `0` is a digit slot and each `A` a letter slot; `{x}` is a
 * fixed character that is shown and kept in the extracted value; any other character is only
 * shown. E.g. "[00]{.}[00]{.}[0000]" turns "15051990" into "15.05.1990".
 */
internal class Mask(format: String) {

    /** [accepted] counts the typed characters the format took, in order. */
    class Result(
        val formatted: String,
        val extracted: String,
        val complete: Boolean,
        val accepted: Int
    )

    private enum class Kind { DIGIT, LETTER, FIXED, SHOWN }

    private class Element(val kind: Kind, val char: Char)

    private val elements = parse(format)

    private val slotCount = elements.count { it.kind == Kind.DIGIT || it.kind == Kind.LETTER }

    /**
     * Characters that don't fit the next slot are dropped. Fixed and shown characters appear only
     * once a later typed character follows them (or when typed themselves), so "1505" gives
     * "15.05" and backspace can remove a separator.
     */
    fun apply(text: CharSequence): Result {
        val formatted = StringBuilder()
        val extracted = StringBuilder()
        val pendingFormatted = StringBuilder()
        val pendingExtracted = StringBuilder()
        var index = 0
        var accepted = 0
        var filled = 0

        fun flush() {
            formatted.append(pendingFormatted)
            extracted.append(pendingExtracted)
            pendingFormatted.clear()
            pendingExtracted.clear()
        }

        for (element in elements) {
            if (index >= text.length) break
            when (element.kind) {
                Kind.FIXED, Kind.SHOWN -> {
                    pendingFormatted.append(element.char)
                    if (element.kind == Kind.FIXED) pendingExtracted.append(element.char)
                    // A typed separator is taken rather than dropped.
                    if (text[index] == element.char) {
                        index++
                        accepted++
                        flush()
                    }
                }
                Kind.DIGIT, Kind.LETTER -> {
                    while (index < text.length && !element.accepts(text[index])) index++
                    if (index >= text.length) break
                    flush()
                    formatted.append(text[index])
                    extracted.append(text[index])
                    index++
                    accepted++
                    filled++
                }
            }
        }
        return Result(formatted.toString(), extracted.toString(), filled == slotCount, accepted)
    }

    private fun Element.accepts(c: Char) = when (kind) {
        Kind.DIGIT -> c in '0'..'9'
        Kind.LETTER -> c.isLetter()
        else -> false
    }

    companion object {

        /** The mask that takes the most typed characters; ties go to the earlier mask. */
        fun best(masks: List<Mask>, text: CharSequence): Result =
            masks.map { it.apply(text) }.reduce { best, next -> if (next.accepted > best.accepted) next else best }

        private fun parse(format: String): List<Element> {
            val elements = mutableListOf<Element>()
            var i = 0
            while (i < format.length) {
                when (val c = format[i]) {
                    '[' -> {
                        val close = format.indexOf(']', i)
                        require(close > i) { "Unclosed [ in $format" }
                        for (slot in format.substring(i + 1, close)) {
                            // Only 0 and A are slots here; other slot characters throw, unlike
                            // input-mask, which also accepts optional and alphanumeric slots such
                            // as 9, a, _ and -.
                            elements += when (slot) {
                                '0' -> Element(Kind.DIGIT, slot)
                                'A' -> Element(Kind.LETTER, slot)
                                else -> throw IllegalArgumentException("Unknown slot $slot in $format")
                            }
                        }
                        i = close + 1
                    }
                    '{' -> {
                        val close = format.indexOf('}', i)
                        require(close > i) { "Unclosed { in $format" }
                        format.substring(i + 1, close).forEach { elements += Element(Kind.FIXED, it) }
                        i = close + 1
                    }
                    else -> {
                        elements += Element(Kind.SHOWN, c)
                        i++
                    }
                }
            }
            return elements
        }
    }
}
