package com.fentatro.search

/**
 * One letter of an alphabet: a basic letter or a wildcard. [matchingCodes] starts with the
 * [basicSize] basic codes the letter stands for, followed by the codes of every other letter that
 * shares at least one basic code with it. All alphabets use this type for their letters.
 */
class NucleotideCodeInfo(
    @JvmField val symbol: Char,
    @JvmField val code: Byte,
    basicSize: Byte,
    @JvmField val matchingCodes: ByteArray
) {
    /** Number of basic letters this letter stands for; 1 for a basic letter. */
    @JvmField
    val basicSize: Int = basicSize.toInt()

    /** The basic codes this letter stands for. */
    val basicCodes: ByteArray = matchingCodes.copyOf(this.basicSize)

    /** Same as [basicCodes] (the name some callers use). */
    val codes: ByteArray get() = basicCodes

    /** Bit i is set when basic code i is covered. */
    val mask: Long = basicCodes.fold(0L) { m, c -> m or (1L shl c.toInt()) }

    val isBasic: Boolean get() = basicSize == 1

    /** Same as [basicSize] (the name some callers use). */
    val basic: Int get() = basicSize

    /** True when the letter with [code] shares at least one basic letter with this one. */
    fun matches(code: Byte): Boolean = matchingCodes.contains(code)

    /** Same as [matches]: a target letter is accepted when it may stand for one of ours. */
    fun supports(code: Byte): Boolean = matches(code)

    override fun toString(): String = symbol.toString()
}
