/*
 * Checks every variant's extra groups for distinct cells inside 0..80. It also checks Argyle's
 * group sizes, that Disjoint Groups has nine groups each taking one cell per box at one position
 * within the box, and the highlight counts for Windoku and X.
 */
package com.lanromex.nonet.model

import org.junit.Assert.assertEquals
import org.junit.Test

class VariantTest {

    /** Cada grupo extra tiene celdas distintas del tablero; los disjuntos, una por caja y posición. */
    @Test fun gruposExtraBienFormados() {
        for (v in Variant.entries) for (g in v.extraGroups()) {
            assertEquals(v.id, g.size, g.toSet().size)
            g.forEach { assertEquals(v.id, true, it in 0..80) }
        }
        assertEquals(listOf(9, 5, 5, 9, 5, 5), Variant.ARGYLE.extraGroups().map { it.size })
        assertEquals(9, Variant.DG.extraGroups().size)
        for (g in Variant.DG.extraGroups()) {
            // it / 27 * 3 + it % 9 / 3 is the box index: cell 40 gives 1 * 3 + 1 = 4.
            assertEquals((0..8).toSet(), g.map { it / 27 * 3 + it % 9 / 3 }.toSet())
            // it / 9 % 3 * 3 + it % 3 is the position inside the box: cell 40 gives 1 * 3 + 1 = 4.
            assertEquals(1, g.map { it / 9 % 3 * 3 + it % 3 }.toSet().size)
        }
        assertEquals(36, Variant.WINDOKU.highlightCells().size)
        assertEquals(emptySet<Int>(), Variant.X.highlightCells())
    }
}
