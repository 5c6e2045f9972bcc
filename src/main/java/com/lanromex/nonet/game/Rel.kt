package com.lanromex.nonet.game

/** Relación entre dos celdas vecinas. */
internal enum class Rel { CONSEC, NO_CONSEC, SUM5, SUM10, NO_5_10, LT, GT }
