package com.lanromex.nonet.game

/** Jaula: celdas que suman `sum`, sin repetir si `noRepite`. */
internal class Cage(val cells: IntArray, val sum: Int, val noRepite: Boolean = true)
