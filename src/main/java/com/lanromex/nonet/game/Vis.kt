package com.lanromex.nonet.game

/** Vista: un tramo de celdas y su pista `k`. */
internal class Vis(val cells: IntArray, val k: Int)
