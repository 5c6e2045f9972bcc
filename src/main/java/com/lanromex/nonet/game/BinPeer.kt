package com.lanromex.nonet.game

/** Vecino binario‑aritmético: la otra celda y la relación `celda ∘ otra`. */
internal class BinPeer(val other: Int, val rel: Rel)
