package com.lanromex.nonet.game

import com.lanromex.nonet.model.Dificultad
import com.lanromex.nonet.model.Variant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MotorTest {

    /** Trabajo 6: cada variante en cada dificultad da un puzzle de solución única con sus reglas. */
    @Test fun generaCadaVarianteYDificultad() {
        for (v in Variant.entries) for (d in Dificultad.entries) {
            val p = Motor.generar(v, d, 1)
            val que = "${v.id}/${d.titulo}"
            for (i in 0 until 81) assertTrue(que, p.givens[i] == 0 || p.givens[i] == p.solution[i])
            assertEquals(que, 1, Motor.contarSoluciones(p.givens, p.reglas, 2))
            for (g in p.reglas.groups) assertEquals(que, g.size, g.map { p.solution[it] }.toSet().size)
            // Quitando cualquier dígito de la solución, sólo él vuelve: cumple todas las reglas.
            for (i in 0 until 81) {
                val hueco = p.solution.copyOf().also { it[i] = 0 }
                assertEquals("$que celda $i", 1, Motor.contarSoluciones(hueco, p.reglas, 2))
            }
            when (v) {
                Variant.SKYSCRAPER -> assertNotNull(que, p.borde?.sky)
                Variant.ROSSINI -> assertNotNull(que, p.borde?.rossini)
                Variant.LITTLE_KILLER -> assertTrue(que, p.borde!!.littleKiller.isNotEmpty())
                Variant.KILLER -> for (c in p.reglas.cages) assertEquals(que, c.sum, c.cells.sumOf { p.solution[it] })
                else -> {}
            }
        }
    }

    /** Killer fácil y medio se resuelven sólo con singles: las jaulas no llevan todos los dígitos. */
    @Test fun killerDeLogicaSeResuelveConSingles() {
        for (d in listOf(Dificultad.FACIL, Dificultad.MEDIO)) for (n in 0 until 4) {
            val p = Motor.generar(Variant.KILLER, d, n); val g = p.givens.copyOf()
            fun cand(c: Int) = p.peers[c].fold(0b1111111110) { m, q -> m and (1 shl g[q]).inv() }
            do {
                var avance = false
                for (c in 0..80) if (g[c] == 0 && Integer.bitCount(cand(c)) == 1) {
                    g[c] = Integer.numberOfTrailingZeros(cand(c)); avance = true
                }
                // Single oculto sólo en grupos completos de 9, donde cada dígito está.
                for (grp in p.reglas.groups) if (grp.size == 9) for (x in 1..9) {
                    val donde = grp.filter { g[it] == 0 && cand(it) and (1 shl x) != 0 }
                    if (grp.none { g[it] == x } && donde.size == 1) { g[donde[0]] = x; avance = true }
                }
            } while (avance)
            assertTrue("killer/${d.titulo}/$n", g.contentEquals(p.solution))
        }
    }

    /** Trabajo 16: cuenta hasta el límite, 0 sin salida, y deja el tablero como estaba. */
    @Test fun contarSolucionesSeDetieneEnElLimite() {
        val p = Motor.generar(Variant.CLASICO, Dificultad.FACIL, 0)
        assertEquals(5, Motor.contarSoluciones(IntArray(81), p.reglas, 5))
        // La celda 0 ve 1..8 en su fila y 9 en su columna: ningún dígito le cabe.
        val choque = IntArray(81).also { g -> for (c in 1..8) g[c] = c; g[9] = 9 }
        assertEquals(0, Motor.contarSoluciones(choque, p.reglas, 2))
        val pistas = p.givens.copyOf()
        assertEquals(1, Motor.contarSoluciones(pistas, p.reglas, 5))
        assertTrue(pistas.contentEquals(p.givens))
    }
}
