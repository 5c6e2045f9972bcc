package com.lanromex.nonet.game

import com.lanromex.nonet.model.Dificultad
import com.lanromex.nonet.model.Variant

/**
 * Un puzzle: variante, dificultad, pistas, solución y las reglas del tablero.
 */
internal class Puzzle(
    val variant: Variant,
    val dificultad: Dificultad,
    val index: Int,
    val givens: IntArray,          // las pistas
    val solution: IntArray,        // la solución
    val reglas: Reglas,            // las restricciones del tablero
    val regiones: IntArray?,
    val aristas: List<Arista>,
    val borde: Borde?,
) {
    val peers: Array<IntArray> get() = reglas.peers
    /**
     * Uses the difficulty's ordinal, so reordering Dificultad changes every id; DIFICIL with index
     * 7 gives "<variant id>:2:7".
     */
    val id: String get() = "${variant.id}:${dificultad.ordinal}:$index"
}
