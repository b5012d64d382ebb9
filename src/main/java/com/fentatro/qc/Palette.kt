/*
 * Holds an ordered list of RGB colour points read from bundled text resources. When the companion
 * is first initialized it loads every listed palette file in order and keeps only the hawaii
 * palette as DEFAULT. The other results are dropped, but any missing or malformed file still
 * aborts initialization.
 */
package com.fentatro.qc

class Palette(val points: List<RGB>) {
    /**
     * Spacing of the points on a 0..1 scale: 5 points give 1.0 / 4 = 0.25.
     */
    val step: Double = 1.0 / (points.size - 1)

    private object PaletteLoader {
        // Reads the whole resource as UTF-8 text; a missing path makes getResource return null, so
        // this throws and class initialization fails.
        fun loadResource(name: String) = Palette::class.java.getResource(name).readBytes().toString(Charsets.UTF_8)
            .lines().loadPallet()

        private fun List<String>.loadPallet() = Palette(map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { it.split(" ").map(String::toDouble) }
            .map { RGB(it[0], it[1], it[2]) })
    }

    companion object {
        val DEFAULT: Palette

        init {
            PaletteLoader.loadResource("/pallet/bilbao.txt")
            PaletteLoader.loadResource("/pallet/imola.txt")
            PaletteLoader.loadResource("/pallet/vik.txt")
            PaletteLoader.loadResource("/pallet/cork.txt")
            PaletteLoader.loadResource("/pallet/batlow.txt")
            PaletteLoader.loadResource("/pallet/turku.txt")
            PaletteLoader.loadResource("/pallet/vikO.txt")
            PaletteLoader.loadResource("/pallet/broc.txt")
            PaletteLoader.loadResource("/pallet/batlowK.txt")
            PaletteLoader.loadResource("/pallet/bam.txt")
            PaletteLoader.loadResource("/pallet/tokyo.txt")
            PaletteLoader.loadResource("/pallet/roma.txt")
            PaletteLoader.loadResource("/pallet/batlowW.txt")
            PaletteLoader.loadResource("/pallet/nuuk.txt")
            PaletteLoader.loadResource("/pallet/lisbon.txt")
            PaletteLoader.loadResource("/pallet/oleron.txt")
            PaletteLoader.loadResource("/pallet/vanimo.txt")
            PaletteLoader.loadResource("/pallet/lajolla.txt")
            PaletteLoader.loadResource("/pallet/buda.txt")
            PaletteLoader.loadResource("/pallet/corkO.txt")
            PaletteLoader.loadResource("/pallet/devon.txt")
            PaletteLoader.loadResource("/pallet/davos.txt")
            PaletteLoader.loadResource("/pallet/bamako.txt")
            PaletteLoader.loadResource("/pallet/fes.txt")
            PaletteLoader.loadResource("/pallet/oslo.txt")
            PaletteLoader.loadResource("/pallet/lapaz.txt")
            PaletteLoader.loadResource("/pallet/brocO.txt")
            DEFAULT = PaletteLoader.loadResource("/pallet/hawaii.txt")
            PaletteLoader.loadResource("/pallet/tofino.txt")
            PaletteLoader.loadResource("/pallet/berlin.txt")
            PaletteLoader.loadResource("/pallet/romaO.txt")
            PaletteLoader.loadResource("/pallet/bukavu.txt")
            PaletteLoader.loadResource("/pallet/grayC.txt")
            PaletteLoader.loadResource("/pallet/bamO.txt")
            PaletteLoader.loadResource("/pallet/acton.txt")
        }
    }
}
