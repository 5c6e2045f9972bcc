package com.lanromex.nonet.model

/**
 * Los niveles de dificultad, con su título, las pistas objetivo y si se resuelven solo con lógica.
 */
internal enum class Dificultad(
    val titulo: String,
    val pistasObjetivo: Int,
    val soloLogica: Boolean,
) {
    /**
     * Keep this order: Puzzle ids store the ordinal. Target clue counts fall as difficulty rises.
     */
    FACIL("fácil", pistasObjetivo = 44, soloLogica = true),
    MEDIO("medio", pistasObjetivo = 34, soloLogica = true),
    DIFICIL("difícil", pistasObjetivo = 30, soloLogica = false),
    EXPERTO("experto", pistasObjetivo = 23, soloLogica = false),
}
