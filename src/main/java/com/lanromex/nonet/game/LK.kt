package com.lanromex.nonet.game

/** Franja de suma del Little Killer. */
internal class LK(val col: Int, val dir: Int, val sum: Int)
