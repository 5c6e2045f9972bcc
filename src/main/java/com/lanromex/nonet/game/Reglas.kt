package com.lanromex.nonet.game

/** Las restricciones del tablero. */
internal class Reglas(
    val groups: List<IntArray>,
    val peers: Array<IntArray>,
    val allowed: IntArray,
    val bin: Array<List<BinPeer>>,
    val cagesOf: Array<List<Cage>>,
    val cages: List<Cage>,      // lista plana de todas las jaulas
    val visOf: Array<List<Vis>>,
    val vis: List<Vis>,         // lista plana de todas las vistas
)
