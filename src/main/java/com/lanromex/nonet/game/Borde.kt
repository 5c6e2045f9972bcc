package com.lanromex.nonet.game

/** Pistas contra el borde del tablero: rascacielos, Rossini y Little Killer. */
internal class Borde(
    val sky: Array<IntArray>? = null,
    val rossini: Array<IntArray>? = null,
    val littleKiller: List<LK> = emptyList(),
)
