package com.fentatro.search

/**
 * Points are evenly spaced over [0, 1], and step is the gap between neighbours. Example: 11 points
 * give step 0.1. At least two points are needed for a finite step.
 */
class Palette(val points: List<RGB>) {
    val step: Double = 1.0 / (points.size - 1)

    /**
     * Colour at [position] in [0, 1], blended linearly from the two nearest points. Example: with
     * points black and white, 0.5 gives RGB(0.5, 0.5, 0.5).
     */
    operator fun get(position: Double): RGB {
        val x = position * (points.size - 1)
        val i = minOf(x.toInt(), points.size - 2)
        val f = x - i
        val a = points[i]
        val b = points[i + 1]
        // coerceIn only absorbs rounding of the blend, which lies between two valid values
        fun blend(u: Double, v: Double) = (u * (1 - f) + v * f).coerceIn(0.0, 1.0)
        return RGB(blend(a.r, b.r), blend(a.g, b.g), blend(a.b, b.b))
    }

    companion object {
        private fun loadResource(path: String): Palette {
            // getResource yields null for a missing file and readBytes then throws. Because this
            // runs during companion initialization, the whole companion fails to initialize.
            val lines = Palette::class.java.getResource(path).readBytes().toString(Charsets.UTF_8).lines()
            return parsePoints(lines)
        }

        // Blank lines are skipped. Tokens are split on single spaces, so a doubled space yields an
        // empty token and NumberFormatException. Only the first three numbers are used, and each
        // must lie within [0, 1] or RGB throws.
        private fun parsePoints(lines: List<String>) = Palette(lines.map { it.trim() }.filter { it.isNotEmpty() }.map {
            val coordinates = it.split(" ").map { it.toDouble() }
            RGB(coordinates[0], coordinates[1], coordinates[2])
        })

        // All palettes are loaded eagerly, in declaration order, when the companion is first
        // initialized. Only hawaii (the default) is used; the files shipped in resources hold it as
        // a few anchor points and every other palette as a plain black-to-white ramp.
        private val bilbaoPalette = loadResource("/pallet/bilbao.txt")
        private val imolaPalette = loadResource("/pallet/imola.txt")
        private val vikPalette = loadResource("/pallet/vik.txt")
        private val corkPalette = loadResource("/pallet/cork.txt")
        private val batlowPalette = loadResource("/pallet/batlow.txt")
        private val turkuPalette = loadResource("/pallet/turku.txt")
        private val vikOPalette = loadResource("/pallet/vikO.txt")
        private val brocPalette = loadResource("/pallet/broc.txt")
        private val batlowKPalette = loadResource("/pallet/batlowK.txt")
        private val bamPalette = loadResource("/pallet/bam.txt")
        private val tokyoPalette = loadResource("/pallet/tokyo.txt")
        private val romaPalette = loadResource("/pallet/roma.txt")
        private val batlowWPalette = loadResource("/pallet/batlowW.txt")
        private val nuukPalette = loadResource("/pallet/nuuk.txt")
        private val lisbonPalette = loadResource("/pallet/lisbon.txt")
        private val oleronPalette = loadResource("/pallet/oleron.txt")
        private val vanimoPalette = loadResource("/pallet/vanimo.txt")
        private val lajollaPalette = loadResource("/pallet/lajolla.txt")
        private val budaPalette = loadResource("/pallet/buda.txt")
        private val corkOPalette = loadResource("/pallet/corkO.txt")
        private val devonPalette = loadResource("/pallet/devon.txt")
        private val davosPalette = loadResource("/pallet/davos.txt")
        private val bamakoPalette = loadResource("/pallet/bamako.txt")
        private val fesPalette = loadResource("/pallet/fes.txt")
        private val osloPalette = loadResource("/pallet/oslo.txt")
        private val lapazPalette = loadResource("/pallet/lapaz.txt")
        private val brocOPalette = loadResource("/pallet/brocO.txt")
        @JvmStatic
        val defaultPalette = loadResource("/pallet/hawaii.txt")
        private val tofinoPalette = loadResource("/pallet/tofino.txt")
        private val berlinPalette = loadResource("/pallet/berlin.txt")
        private val romaOPalette = loadResource("/pallet/romaO.txt")
        private val bukavuPalette = loadResource("/pallet/bukavu.txt")
        private val grayCPalette = loadResource("/pallet/grayC.txt")
        private val bamOPalette = loadResource("/pallet/bamO.txt")
        private val actonPalette = loadResource("/pallet/acton.txt")
    }
}
