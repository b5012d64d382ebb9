package com.fentatro.search

import com.fentatro.core.sequence.Alphabet
import com.fentatro.core.sequence.NucleotideSequence
import com.fentatro.mitool.pattern.syntax.Side

/**
 * Parses motif using syntax similar to classic "regex".
 * */
public object MotifParser {
    /** Return predicate for a characters that belong to the alphabet */
    internal fun symbolPredicate(alphabet: Alphabet<*>): (Char) -> Boolean =
        { alphabet.symbolToCode(it) >= 0 }

    /** Predicate for nucleotide symbols */
    private val optionSymbol = symbolPredicate(NucleotideSequence.ALPHABET)

    /** isLetter || isDigit() */
    private val letterOrDigit: (Char) -> Boolean = { char ->
        char.isLetter() || char.isDigit()
    }

    /**
     * The caret line gets the same 4-space indent as the pattern, so '^' sits under
     * pattern[position].
     */
    public class MotifSyntaxException(pattern: String, position: Int, tokenizationMessage: String)
        : RuntimeException(tokenizationMessage
            + "\n    " + pattern + "\n    "
            + " ".repeat(position) + '^') {
        companion object
    }

    /**
     * Parses specified [pattern].
     *
     * @param pattern pattern
     * @param isMotifChar predicate that returns true for symbols that are allowed for use in plain motif part
     */
    public fun parse(pattern: String, isMotifChar: (Char) -> Boolean): List<PatternElement> {
        // Elements appear in pattern order and mix fragment, tag and anchor types.
        val elements: MutableList<PatternElement> = ArrayList()

        // Starting at -1 makes the first nextChar read index 0.
        var i = -1 // Points to the last position that was successfully parsed

        // Tag identifiers are pushed here until closed and popped on a matching ")"
        val tagNameStack: MutableList<String> = ArrayList()

        // Builds fixed-length motif from the text
        var fixedLenMotifBuffer = ""

        // Last parsed char
        var c = ' '

        // Fails with a syntax message pointing to the position within the pattern
        fun fail(message: String): Nothing {
            throw MotifSyntaxException(pattern, i, message)
        }

        // Return true if current position is a last position in the pattern (ignoring whitespace)
        fun isAtEnd(): Boolean = if (i == pattern.length - 1) true else
            if (i >= 0)
                // Trailing whitespace counts as end. At i = -1 this returns false, so a
                // whitespace-only pattern fails in nextChar, while an empty pattern yields an
                // empty list.
                pattern.substring(i + 1).all { it.isWhitespace() }
            else false

        // ignores whitespace by default: inside {..} constructs for instance
        fun nextChar(ignoreWs: Boolean = true): Char {
            do {
                if (isAtEnd()) {
                    fail("Unexpected end of pattern")
                }
                c = pattern[++i]
            } while (c.isWhitespace() && ignoreWs)
            return c
        }

        // Parses string into integer
        fun parseNumber(num: String): Int? =
            if (num == "") null else num.toIntOrNull() ?: fail("Unexpected number: " + num)

        // Parses range expression
        fun parseRange(): MinMaxRange {
            // Whitespace is skipped, so "{ 2 : 5 }" reads as "2:5".
            var range = ""
            while (true) {
                c = nextChar()
                if (c == '}') break
                if (!c.isDigit() && c != ':')
                    fail("Unexpected character in range expression: \"" + c + '"')
                range += c
            }
            val subranges = range.split(':')
            when (subranges.size) {
                1 -> {
                    val exactLength = parseNumber(subranges[0])
                    // "{3}" gives (3,3). "{}" gives (0,null).
                    return MinMaxRange(exactLength ?: 0, exactLength)
                }

                2 -> {
                    val min = parseNumber(subranges[0])
                    val max = parseNumber(subranges[1])
                    if (min != null && max != null && min > max) fail("Unexpected range: from > to")
                    // "{:5}" gives (0,5). "{2:}" gives (2,null).
                    return MinMaxRange(min ?: 0, max)
                }

                else -> {
                    // More than one ':', for example "1:2:3".
                    fail("Unexpected range: $range")
                }
            }
        }

        // Whenever a different PatternElement other than plain text is parsed the text fragment
        // is converted to a motif and added to the resulting sequence of pattern elements.
        fun flashPlainText() {
            // 1. Flush current motif buffer
            if (fixedLenMotifBuffer.isNotEmpty())
                elements += FixedLengthMotifFragment(fixedLenMotifBuffer)
            // 2. Clear motif buffer
            fixedLenMotifBuffer = ""
        }

        l@ while (!isAtEnd()) {
            c = nextChar()
            when {
                // named tag begin:  (tagName:
                c == '(' -> {
                    flashPlainText()
                    var name = ""
                    do {
                        // Whitespace is not skipped, so "( a:" fails on the space.
                        c = nextChar(false)
                        if (c == ':') {
                            elements += TagBegin(name)
                            tagNameStack += name
                            // Restarts the outer loop, so the tag body is parsed normally.
                            continue@l
                        }
                        if (!letterOrDigit(c))
                            fail("Unexpected character in tag identifier: \"" + c + '"')
                        name += c
                    } while (true)
                }

                c == ')' -> {
                    flashPlainText()
                    if (tagNameStack.isEmpty()) fail("Unexpected ')'")
                    elements += TagEnd(tagNameStack.removeLast())
                }

                // range expression applied to the preceding symbol: X{length} or X{min:max}
                c == '{' -> {
                    // A range needs a preceding plain character, so "*{2}" or "({2}" fails.
                    if (fixedLenMotifBuffer.isEmpty())
                        fail("Unexpected '{'")
                    // Only the last character takes the range. "ACG{2}T" gives "AC", then "GGT".
                    if (fixedLenMotifBuffer.length > 1) {
                        val text = fixedLenMotifBuffer.substring(0, fixedLenMotifBuffer.length - 1)
                        elements += FixedLengthMotifFragment(text)
                    }
                    val symbol = fixedLenMotifBuffer[fixedLenMotifBuffer.length - 1]
                    fixedLenMotifBuffer = ""
                    val range = parseRange()
                    if (range.isFixedLength) {
                        // A fixed count expands into plain text, e.g. "N{3}" becomes "NNN".
                        fixedLenMotifBuffer = symbol.toString().repeat(range.min)
                    } else {
                        elements += FlexibleLengthMotif(symbol, range)
                    }
                }

                // trimmable motif: one '<' before or one '>' after each of its characters
                c == '<' || c == '>' -> {
                    // Counts the marker already read. Each repeat adds one, and "{n}" adds n-1, so
                    // "<{3}" equals "<<<".
                    var remainingIterationCount = 1
                    val consumeChar = c
                    while (true) { // parse the repetition count
                        // stop parsing <> tokens
                        if (consumeChar == '>' && isAtEnd()) {
                            break
                        }
                        // For '<', the first char that is neither the marker nor '{' is the first
                        // content char.
                        c = nextChar()
                        if (c == consumeChar) {
                            remainingIterationCount++
                            continue
                        }
                        if (c == '{') {
                            // only a fixed repetition count is allowed here
                            val range = parseRange()
                            if (!range.isFixedLength)
                                fail("Range expressions are not supported in '<' or '>' pattern elements")
                            remainingIterationCount += range.min - 1
                            // For '>', a count ends the marker run.
                            if (consumeChar == '>') break
                            continue
                        } else {
                            // For '>', this char starts the next token, so it is left for the outer loop.
                            if (consumeChar == '>') i--
                            break
                        }
                    }
                    if (consumeChar == '<') { // content is on the right side.
                        flashPlainText()
                        var side = ""
                        var tmpInt = 1
                        // Reads exactly the counted characters starting with c. "<<AC" gives
                        // ("AC", Left). Whitespace between them is skipped.
                        while (tmpInt <= remainingIterationCount) {
                            if (!isMotifChar(c)) fail("Unexpected motif character: \"" + c + '"')
                            side += c
                            if (tmpInt != remainingIterationCount) {
                                // The last char isn't passed, so the outer loop reads the next
                                // token.
                                nextChar()
                            }
                            tmpInt++
                        }
                        elements += RangeElement(side, Side.Left)
                        continue
                    } else { //content is on the left side
                        // Takes trailing buffer chars. "ACGT>>" gives fragment "AC" and ("GT",
                        // Right).
                        if (fixedLenMotifBuffer.length < remainingIterationCount) fail("Not enough characters to the left of the '>' pattern.")
                        val side = fixedLenMotifBuffer.substring(fixedLenMotifBuffer.length - remainingIterationCount)
                        fixedLenMotifBuffer =
                            fixedLenMotifBuffer.substring(0, fixedLenMotifBuffer.length - remainingIterationCount)
                        flashPlainText()
                        elements += RangeElement(side, Side.Right)
                        continue
                    }
                }

                c == '\\' -> {
                    flashPlainText()
                    elements += BackslashElement
                }

                c == '|' -> {
                    flashPlainText()
                    // look at the next character without consuming it
                    val next = if (isAtEnd()) null else pattern[i + 1]
                    if (next == '|') {
                        nextChar(false)
                        elements += DoubleBarElement
                    } else {
                        elements += BarElement
                    }
                }

                c == '*' -> {
                    flashPlainText()
                    elements += AnyFragment
                }

                c == '^' -> {
                    flashPlainText()
                    elements += CaretElement
                }

                c == '$' -> {
                    flashPlainText()
                    elements += DollarElement
                }

                else -> {
                    if (!isMotifChar(c))
                        fail("Unexpected motif character: \"" + c + '"')
                    fixedLenMotifBuffer += c
                }
            }
        }
        // Flushes text left at the end of the pattern.
        flashPlainText()
        if (tagNameStack.isNotEmpty()) {
            // Unclosed names are listed quoted, the innermost last.
            val tags: String = tagNameStack.joinToString(" ") { "\"$it\"" }
            fail("All tags must be closed at this point. Tags not closed: $tags")
        }
        return elements
    }
}
