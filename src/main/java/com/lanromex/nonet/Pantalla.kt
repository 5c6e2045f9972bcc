package com.lanromex.nonet

/** Pantallas de la app. */
internal enum class Pantalla { Menu, Tablero }
