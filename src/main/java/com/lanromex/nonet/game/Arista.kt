package com.lanromex.nonet.game

/** Una arista con su relación. */
internal class Arista(val a: Int, val b: Int, val rel: Rel)
