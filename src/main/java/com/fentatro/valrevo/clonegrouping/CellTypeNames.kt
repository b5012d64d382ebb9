/*
 * Maps each CellType's uppercased name and uppercased toString text to it; toString keys win on
 * clashes.
 */
package com.fentatro.valrevo.clonegrouping

class CellTypeNames : () -> Map<String, CellType> {
    override fun invoke(): Map<String, CellType> = CellType.values().associateBy { it.name.uppercase() } +
            CellType.values().associateBy { it.toString().uppercase() }

    companion object {
        val instance = CellTypeNames()
    }
}
