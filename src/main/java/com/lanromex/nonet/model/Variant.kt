/*
 * Catalogue of the supported sudoku variants, each with an id, a display title, a rule text, a
 * constraint kind (Tipo) and a highlight style (Realce). For variants whose extra rule is a set of
 * cells that must not repeat digits, extraGroups builds those sets as cell indices row*9+column on
 * a 9×9 grid, using the helpers and coordinate tables in the companion object. highlightCells
 * derives the shaded cells from the same groups, but only when the highlight style is CELDAS.
 * Other constraint kinds, such as killer or skyscraper, get no extra groups from this code.
 */
package com.lanromex.nonet.model

/**
 * Todas las variantes de sudoku soportadas.
 */
enum class Variant(
    val id: String,
    val titulo: String,
    val regla: String,
    val tipo: Tipo,
    val realce: Realce = Realce.NINGUNO,
) {
    /**
     * CLASICO is the only constant that uses the default Realce.NINGUNO, and it reaches the else
     * branch of extraGroups, so only rows, columns and boxes apply.
     */
    CLASICO(
        "clasico", "Clásico",
        "Cada fila, columna y caja 3×3 contiene los dígitos del 1 al 9 sin repetir.",
        Tipo.REGION),

    /**
     * Its realce is DIAGONALES rather than CELDAS, so highlightCells returns an empty set for X
     * even though extraGroups yields two diagonals.
     */
    X(
        "x", "Sudoku X",
        "Además del clásico, las dos diagonales principales también llevan 1-9 sin repetir.",
        Tipo.REGION, Realce.DIAGONALES),

    WINDOKU(
        "windoku", "Windoku",
        "Cuatro cajas 3×3 sombreadas (las 'ventanas') también deben contener 1-9 sin repetir.",
        Tipo.REGION, Realce.CELDAS),

    DG(
        "dg", "Grupos disjuntos",
        "Las nueve celdas que ocupan la misma posición dentro de su caja forman un grupo 1-9.",
        Tipo.REGION, Realce.POSICION),

    PUNTO_CENTRAL(
        "centro", "Punto central",
        "Las nueve celdas centrales de cada caja forman un grupo 1-9 adicional.",
        Tipo.REGION, Realce.CELDAS),

    ASTERISCO(
        "asterisco", "Asterisco",
        "Nueve celdas en patrón de estrella alrededor del centro forman un grupo 1-9.",
        Tipo.REGION, Realce.CELDAS),

    GIRANDOLA(
        "girandola", "Girándola",
        "Nueve celdas en molinillo (pinwheel) a través del centro forman un grupo 1-9.",
        Tipo.REGION, Realce.CELDAS),

    /**
     * JIGSAW and CHAIN reach the else branch of extraGroups, so this class supplies no groups for
     * their irregular regions.
     */
    JIGSAW(
        "jigsaw", "Jigsaw",
        "Las cajas no son 3×3: son nueve regiones irregulares, cada una con 1-9.",
        Tipo.JIGSAW, Realce.REGIONES),

    PAR_IMPAR(
        "parimpar", "Par / impar",
        "Las casillas sombreadas (cuadradas) llevan un dígito par; las demás, impar.",
        Tipo.PARIDAD, Realce.PARIDAD),

    CONSECUTIVO(
        "consecutivo", "Consecutivo",
        "Una barra entre dos casillas indica dígitos consecutivos; sin barra, no lo son.",
        Tipo.CONSEC, Realce.ARISTAS),

    XV(
        "xv", "Sudoku XV",
        "Una X entre dos casillas indica que suman 10; una V, que suman 5; sin marca, ninguno.",
        Tipo.XV, Realce.ARISTAS),

    MAYOR_QUE(
        "mayor", "Mayor que",
        "Los signos < y > entre casillas vecinas de una caja indican cuál dígito es mayor.",
        Tipo.MAYOR, Realce.ARISTAS),

    KILLER(
        "killer", "Killer",
        "Cada jaula punteada suma el número indicado y no repite dígitos.",
        Tipo.KILLER, Realce.JAULAS),

    SKYSCRAPER(
        "skyscraper", "Rascacielos",
        "Las pistas del borde dicen cuántos 'rascacielos' se ven desde ese lado (los más altos tapan a los más bajos).",
        Tipo.SKY, Realce.BORDE),

    LITTLE_KILLER(
        "littlekiller", "Little Killer",
        "Cada flecha diagonal indica la suma de todos los dígitos de su diagonal (pueden repetirse).",
        Tipo.LITTLE, Realce.BORDE),

    ROSSINI(
        "rossini", "Rossini",
        "Una flecha en el borde indica que las tres casillas más cercanas van en orden creciente hacia donde apunta.",
        Tipo.ROSSINI, Realce.BORDE),

    ARGYLE(
        "argyle", "Argyle",
        "Además del clásico, varias diagonales en patrón de rombo (argyle) llevan 1-9 sin repetir.",
        Tipo.REGION, Realce.ARGYLE),

    CHAIN(
        "chain", "Cadenas",
        "Las cajas se sustituyen por cadenas serpenteantes de 9 celdas, cada una con 1-9.",
        Tipo.CHAIN, Realce.REGIONES);

    /** Tipo de restricción de la variante. */
    enum class Tipo { REGION, JIGSAW, CHAIN, PARIDAD, CONSEC, XV, MAYOR, KILLER, SKY, LITTLE, ROSSINI }

    /** Qué realzar visualmente sobre el tablero. */
    enum class Realce {
        NINGUNO, DIAGONALES, CELDAS, POSICION, REGIONES, PARIDAD,
        ARISTAS, JAULAS, BORDE, ARGYLE,
    }

    /**
     * Grupos EXTRA (más allá de fila/columna/caja) que la variante exige, como índices de celda
     * (fila * 9 + columna).
     */
    fun extraGroups(): List<IntArray> = when (this) {
        // The main diagonal steps by 10 (0, 10, …, 80) and the anti-diagonal steps by 8 (8, 16, …,
        // 72).
        X -> listOf(
            IntArray(9) { it * 9 + it },
            IntArray(9) { it * 9 + (8 - it) },
        )
        // Each window starts at a corner taken from WINDOWS; corner (1,5) runs from 1*9+5=14 to
        // 3*9+7=34. The four windows do not overlap.
        WINDOKU -> WINDOWS.map { (r0, c0) -> box3x3(r0, c0) }
        // pos picks the offset inside a box (row pos/3, column pos%3) and c picks the box, so each
        // group holds the same spot in all nine boxes. For example, pos=5 with c=3 gives row 4,
        // column 2, index 38.
        DG -> (0 until 9).map { pos ->
            IntArray(9) { c ->
                val bx = pos / 3; val by = pos % 3
                val dr = (c / 3) * 3 + bx; val dc = (c % 3) * 3 + by
                dr * 9 + dc
            }
        }
        // p picks a box and +1 moves to its centre: p=5 gives row 4, column 7, index 43. These are
        // the same cells as the DG group for pos=4.
        PUNTO_CENTRAL -> listOf(
            IntArray(9) { p -> (p / 3 * 3 + 1) * 9 + (p % 3 * 3 + 1) },
        )
        // cells keeps the order of the coordinate list, so 1 to 4 becomes 13 and the centre 4 to 4
        // becomes 40.
        ASTERISCO -> listOf(cells(ASTERISK_RC))
        GIRANDOLA -> listOf(cells(GIRANDOLA_RC))
        ARGYLE -> argyleDiagonals()
        else -> emptyList()
    }

    /** Diagonales en patrón argyle (dos tamaños de rombo): cada una sin dígitos repetidos. */
    fun argyleDiagonals(): List<IntArray> {
        val out = mutableListOf<IntArray>()
        // off is row minus column. off=4 keeps rows 4..8 and gives 36, 46, 56, 66, 76, and off=-4
        // gives 4, 14, 24, 34, 44, so these groups have 9, 5 and 5 cells.
        for (off in intArrayOf(0, 4, -4)) {               // diagonales "\"
            val rows = (0..8).filter { (it - off) in 0..8 }
            out += rows.map { r -> r * 9 + (r - off) }.toIntArray()
        }
        // s is row plus column. s=8 is the full anti-diagonal, s=4 gives 4, 12, 20, 28, 36 and
        // s=12 gives 44, 52, 60, 68, 76.
        for (s in intArrayOf(8, 4, 12)) {                 // anti-diagonales "/"
            val rows = (0..8).filter { (s - it) in 0..8 }
            out += rows.map { r -> r * 9 + (s - r) }.toIntArray()
        }
        return out
    }

    /** Celdas a realzar (sólo significativo cuando [realce] es [Realce.CELDAS]). */
    fun highlightCells(): Set<Int> =
        if (realce == Realce.CELDAS) extraGroups().flatMap { it.asList() }.toSet() else emptySet()

    /**
     * Because the companion is private, these tables and helpers can be reached only from inside
     * Variant.
     */
    private companion object {
        /** Esquinas (r0,c0) de las cuatro cajas Windoku. */
        val WINDOWS = listOf(1 to 1, 1 to 5, 5 to 1, 5 to 5)

        // p runs row by row through the 3×3 block whose top-left cell is (r0, c0).
        fun box3x3(r0: Int, c0: Int) = IntArray(9) { p -> (r0 + p / 3) * 9 + (c0 + p % 3) }

        fun cells(rc: List<Pair<Int, Int>>) =
            IntArray(rc.size) { i -> rc[i].first * 9 + rc[i].second }

        // Forma "asterisco": el centro y ocho celdas a su alrededor.
        val ASTERISK_RC = listOf(
            1 to 4, 2 to 2, 2 to 6, 4 to 1, 4 to 4, 4 to 7, 6 to 2, 6 to 6, 7 to 4,
        )

        // Girándola (molinillo): el centro y ocho celdas a su alrededor.
        val GIRANDOLA_RC = listOf(
            0 to 4, 1 to 1, 1 to 7, 4 to 0, 4 to 4, 4 to 8, 7 to 1, 7 to 7, 8 to 4,
        )
    }
}
