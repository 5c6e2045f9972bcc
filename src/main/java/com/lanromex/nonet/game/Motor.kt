/*
 * Builds and solves seeded 9×9 sudokus for each variant, with candidates kept as bitmasks where
 * bit d means digit d. generar seeds a Random from the variant, difficulty and index, fills a full
 * grid using only group peers, then derives the variant's clues from that solution in construir.
 * Last, dig empties cells while contarSoluciones still finds exactly one solution. Filling,
 * counting and the singles solver all share candMask and restriccionesOk, which read the per-cell
 * indexes inside Reglas.
 */
package com.lanromex.nonet.game

import com.lanromex.nonet.model.Dificultad
import com.lanromex.nonet.model.Variant
import java.util.Random
import kotlin.math.abs

/** Motor de generación y resolución de sudokus con variantes. */
internal object Motor {

    private const val TODOS = 0b1111111110 // bits 1..9
    private const val PARES = TODOS xor (1 shl 1) xor (1 shl 3) xor (1 shl 5) xor (1 shl 7) xor (1 shl 9)
    private const val IMPARES = TODOS xor (1 shl 2) xor (1 shl 4) xor (1 shl 6) xor (1 shl 8)

    // centros de las cajas 3×3, usados como semillas de las regiones jigsaw
    private val CENTROS = intArrayOf(10, 13, 16, 37, 40, 43, 64, 67, 70)

    /**
     * Pairs the rule set derived from the solution with the parts only drawn on screen: edge marks
     * and outer clues.
     */
    private class Construido(
        val reglas: Reglas,
        val aristas: List<Arista>,
        val borde: Borde?,
    )

    fun generar(v: Variant, dif: Dificultad, index: Int): Puzzle {
        // The same variant, difficulty and index always give the same seed, so a puzzle can be
        // rebuilt from its index alone.
        val rng = Random(seedFor(v, dif, index))
        val grid = IntArray(81)

        val region: IntArray?
        val base: List<IntArray>
        if (v.tipo == Variant.Tipo.JIGSAW || v.tipo == Variant.Tipo.CHAIN) {
            var reg: IntArray? = null
            var gb: List<IntArray> = emptyList()
            // Each try draws a new region layout and gives up on it after 80,000 search nodes. Up
            // to 120 layouts are tried before falling back.
            for (t in 0 until 120) {
                val r = if (v.tipo == Variant.Tipo.JIGSAW) jigsaw(rng) else chains(rng)
                gb = gruposBase(r, v)
                grid.fill(0)
                // The budget is a one-element array so every recursive call of fillFull decrements
                // the same counter.
                if (fillFull(grid, soloPeers(gb), rng, intArrayOf(80_000))) { reg = r; break }
            }
            if (reg == null) {
                // respaldo: rellenar con cajas estándar
                reg = IntArray(81) { (it / 9 / 3) * 3 + (it % 9 / 3) }
                gb = gruposBase(reg, v)
                grid.fill(0)
                // Standard boxes always admit a solution, so this fill runs without a node limit.
                fillFull(grid, soloPeers(gb), rng, intArrayOf(Int.MAX_VALUE))
            }
            region = reg
            base = gb
        } else {
            region = null
            base = gruposBase(null, v)
            fillFull(grid, soloPeers(base), rng, intArrayOf(Int.MAX_VALUE))
        }

        val c = construir(v, grid, base, rng)
        // The solution is copied before dig, because dig blanks cells in place; only cluesGrid
        // loses digits.
        val solution = grid.copyOf()
        val cluesGrid = solution.copyOf()
        dig(cluesGrid, c.reglas, dif.pistasObjetivo, dif.soloLogica, rng)

        return Puzzle(v, dif, index, cluesGrid, solution, c.reglas, region, c.aristas, c.borde)
    }

    private fun gruposBase(region: IntArray?, v: Variant): List<IntArray> {
        val groups = ArrayList<IntArray>(36)
        // Group order is 9 rows, 9 columns, 9 regions or boxes, then any variant groups.
        for (r in 0 until 9) groups.add(IntArray(9) { r * 9 + it })
        for (c in 0 until 9) groups.add(IntArray(9) { it * 9 + c })
        groups.addAll(if (region != null) regionGroups(region) else boxes())
        groups.addAll(v.extraGroups())
        return groups
    }

    // -------- construcción de reglas --------

    private fun construir(v: Variant, sol: IntArray, base: List<IntArray>, rng: Random): Construido {
        // Every rule is read from the finished solution sol, so the solution satisfies all of them
        // by construction.
        val allowed = IntArray(81) { TODOS }
        val bin = Array(81) { ArrayList<BinPeer>() }
        val aristas = ArrayList<Arista>()
        var cages: List<Cage> = emptyList()
        var vises: List<Vis> = emptyList()
        var borde: Borde? = null
        var grupos = base

        when (v.tipo) {
            Variant.Tipo.KILLER -> {
                cages = jaulas(sol, rng)
                // las jaulas no repiten dígitos: cuentan también como grupos
                grupos = base + cages.map { it.cells }
            }
            Variant.Tipo.PARIDAD -> for (i in 0 until 81) allowed[i] = if (sol[i] % 2 == 0) PARES else IMPARES
            Variant.Tipo.ROSSINI -> {
                val tri = Array(4) { IntArray(9) }
                for (k in 0 until 9) {
                    // triadas: desde arriba(0), desde abajo(1), desde izquierda(2), desde derecha(3)
                    triple(0, k)?.let { t -> rossiniMarca(sol, t, bin, aristasNo = true)?.let { tri[0][k] = it } }
                    // tri entries stay 0 for triads that are not strictly monotone; otherwise they
                    // hold 1 or 2 from rossiniMarca.
                    triple(1, k)?.let { t -> rossiniMarca(sol, t, bin)?.let { tri[1][k] = it } }
                    triple(2, k)?.let { t -> rossiniMarca(sol, t, bin)?.let { tri[2][k] = it } }
                    triple(3, k)?.let { t -> rossiniMarca(sol, t, bin)?.let { tri[3][k] = it } }
                }
                borde = Borde(rossini = tri)
            }
            // Every orthogonal pair gets a relation in both directions, but only consecutive pairs
            // become drawn edges. An unmarked edge therefore means NO_CONSEC to the solver.
            Variant.Tipo.CONSEC -> adyacentes(soloOrtogonales = true) { a, b ->
                val cons = abs(sol[a] - sol[b]) == 1
                val r = if (cons) Rel.CONSEC else Rel.NO_CONSEC
                bin[a].add(BinPeer(b, r)); bin[b].add(BinPeer(a, r))
                if (cons) aristas.add(Arista(a, b, r))
            }
            Variant.Tipo.XV -> adyacentes(soloOrtogonales = true) { a, b ->
                val s = sol[a] + sol[b]
                // For example 3+7 gives SUM10 and 4+1 gives SUM5; any other sum gives NO_5_10,
                // which is enforced but not drawn.
                val r = when (s) { 5 -> Rel.SUM5; 10 -> Rel.SUM10; else -> Rel.NO_5_10 }
                bin[a].add(BinPeer(b, r)); bin[b].add(BinPeer(a, r))
                if (r != Rel.NO_5_10) aristas.add(Arista(a, b, r))
            }
            // Only pairs inside one 3×3 box are used, and every such pair is marked in the
            // direction the solution shows.
            Variant.Tipo.MAYOR -> adyacentes(soloOrtogonales = false, mismaCaja = true) { a, b ->
                if (sol[a] < sol[b]) {
                    bin[a].add(BinPeer(b, Rel.LT)); bin[b].add(BinPeer(a, Rel.GT))
                    aristas.add(Arista(a, b, Rel.LT))
                } else {
                    bin[a].add(BinPeer(b, Rel.GT)); bin[b].add(BinPeer(a, Rel.LT))
                    aristas.add(Arista(a, b, Rel.GT))
                }
            }
            Variant.Tipo.SKY -> {
                val vs = ArrayList<Vis>()
                val arriba = IntArray(9); val abajo = IntArray(9)
                val izq = IntArray(9); val der = IntArray(9)
                for (i in 0 until 9) {
                    val fila = IntArray(9) { i * 9 + it }
                    val col = IntArray(9) { it * 9 + i }
                    izq[i] = visibles(fila.map { sol[it] }); vs.add(Vis(fila, izq[i]))
                    // The reversed cell array keeps each Vis line in viewing order, which is the
                    // order visibles counts in.
                    der[i] = visibles(fila.reversedArray().map { sol[it] }); vs.add(Vis(fila.reversedArray(), der[i]))
                    arriba[i] = visibles(col.map { sol[it] }); vs.add(Vis(col, arriba[i]))
                    abajo[i] = visibles(col.reversedArray().map { sol[it] }); vs.add(Vis(col.reversedArray(), abajo[i]))
                }
                vises = vs
                borde = Borde(sky = arrayOf(arriba, abajo, izq, der))
            }
            Variant.Tipo.LITTLE -> {
                val lks = ArrayList<LK>(); val cs = ArrayList<Cage>()
                // diagonales desde la fila superior: ↘ en columnas pares, ↗ en impares
                for (start in 0 until 9) {
                    // An even start column runs down-right and an odd one runs down-left. Start 8
                    // therefore leaves the grid after one cell and is skipped by the size check.
                    val d = if (start % 2 == 0) 0 else 1 // 0: ↘  1: ↗
                    val cells = ArrayList<Int>()
                    var r = 0; var c = start
                    while (r in 0..8 && c in 0..8) { cells.add(r * 9 + c); r++; c += if (d == 0) 1 else -1 }
                    if (cells.size < 3) continue
                    val sum = cells.sumOf { sol[it] }
                    // Diagonal cells may hold equal digits, so these cages check only the sum and
                    // are not added as groups.
                    cs.add(Cage(cells.toIntArray(), sum, noRepite = false))
                    lks.add(LK(start, d, sum))
                }
                cages = cs; borde = Borde(littleKiller = lks)
            }
            else -> {}
        }

        // Per-cell indexes let restriccionesOk check only the cages and lines that touch the cell
        // just written.
        val cageOf = Array(81) { ArrayList<Cage>() }
        for (cg in cages) for (c in cg.cells) cageOf[c].add(cg)
        val visOf = Array(81) { ArrayList<Vis>() }
        for (vs in vises) for (c in vs.cells) visOf[c].add(vs)

        val reglas = Reglas(
            groups = grupos,
            peers = peersOf(grupos),
            allowed = allowed,
            bin = Array(81) { bin[it] },
            cagesOf = Array(81) { cageOf[it] },
            cages = cages,
            visOf = Array(81) { visOf[it] },
            vis = vises,
        )
        return Construido(reglas, aristas, borde)
    }

    /** Las 3 celdas de la k-ésima triada del lado (0=arriba,1=abajo,2=izq,3=der); null si el lado no es válido. */
    private fun triple(lado: Int, k: Int): IntArray? = when (lado) {
        0 -> intArrayOf(k, k + 9, k + 18)
        // Side 1 starts at row 8 (k+72) and moves up. Side 3 starts at column 8 and moves left, so
        // each triad is read from its edge inward.
        1 -> intArrayOf(k + 72, k + 63, k + 54)
        2 -> { val b = k * 9; intArrayOf(b, b + 1, b + 2) }
        3 -> { val b = k * 9; intArrayOf(b + 8, b + 7, b + 6) }
        else -> null
    }

    /** Si la triada es monótona estricta, añade rel estructural a las 2 aristas y devuelve 1 (creciente) o 2 (decreciente). */
    private fun rossiniMarca(sol: IntArray, t: IntArray, bin: Array<ArrayList<BinPeer>>, aristasNo: Boolean = false): Int? {
        val a = sol[t[0]]; val b = sol[t[1]]; val c = sol[t[2]]
        val creciente = a < b && b < c
        val decreciente = a > b && b > c
        if (!creciente && !decreciente) return null
        val r1 = if (creciente) Rel.LT else Rel.GT
        val r2 = if (creciente) Rel.GT else Rel.LT
        // For 2,5,7 (increasing), bin[t0] gets (t1, LT), which means t0's digit is less than t1's.
        // t1 gets the mirror GT, so both cells constrain each other.
        bin[t[0]].add(BinPeer(t[1], r1)); bin[t[1]].add(BinPeer(t[0], r2))
        bin[t[1]].add(BinPeer(t[2], r1)); bin[t[2]].add(BinPeer(t[1], r2))
        return if (creciente) 1 else 2
    }

    // -------- candidatos / propagación --------

    private fun visibles(linea: List<Int>): Int {
        var n = 0; var m = 0
        // Counts new maxima from the viewer's side: for 3,1,5,2,9 the visible values are 3, 5 and
        // 9, giving 3.
        for (x in linea) if (x > m) { n++; m = x }
        return n
    }

    /** Máscara de candidatos de la celda vacía c. */
    private fun candMask(grid: IntArray, c: Int, r: Reglas): Int {
        var m = r.allowed[c] and TODOS
        // Each filled peer clears its digit. A duplicate cell in peers cannot happen because
        // peersOf removes repeats.
        for (p in r.peers[c]) grid[p].let { if (it != 0) m = m and (1 shl it).inv() }
        // Only filled relation partners narrow the mask; an empty partner imposes nothing yet.
        for (bp in r.bin[c]) grid[bp.other].let { if (it != 0) m = m and permitidosPorRel(it, bp.rel) }
        return m
    }

    /**
     * Returns the digits d a cell may take when its partner holds e; for example LT with e=4
     * allows 1,2,3.
     */
    private fun permitidosPorRel(e: Int, rel: Rel): Int {
        var m = 0
        for (d in 1..9) {
            val ok = when (rel) {
                Rel.CONSEC -> abs(d - e) == 1
                Rel.NO_CONSEC -> abs(d - e) != 1
                Rel.SUM5 -> d + e == 5
                Rel.SUM10 -> d + e == 10
                Rel.NO_5_10 -> d + e != 5 && d + e != 10
                Rel.LT -> d < e
                Rel.GT -> d > e
            }
            if (ok) m = m or (1 shl d)
        }
        return m
    }

    /** Chequeo parcial de jaulas y líneas de visibilidad: con celdas vacías sólo poda por cotas. */
    private fun restriccionesOk(grid: IntArray, c: Int, r: Reglas): Boolean {
        for (cg in r.cagesOf[c]) {
            var suma = 0; var usados = 0
            for (x in cg.cells) grid[x].let { if (it != 0) { suma += it; usados++ } }
            val vacios = cg.cells.size - usados
            if (vacios == 0) { if (suma != cg.sum) return false; continue }
            // Each empty cell adds at least 1, so even the smallest completion must not exceed the
            // target.
            if (suma + vacios > cg.sum) return false
            val maxResto = if (cg.noRepite) {
                var m = 0; var d = 9
                // The largest possible completion uses distinct digits 9,8,… For a sum-20 cage
                // holding 2 with two empty cells, 2+9+8=19 is below 20, so it is rejected.
                repeat(vacios) { m += d; d-- }; m
            } else 9 * vacios
            if (suma + maxResto < cg.sum) return false
        }
        for (vs in r.visOf[c]) {
            // sólo verificable con la línea completa
            if (vs.cells.all { grid[it] != 0 }) {
                if (visibles(vs.cells.map { grid[it] }) != vs.k) return false
            }
        }
        return true
    }

    // -------- rellenado (MRV + backtracking con tope) --------

    /**
     * Rellena las celdas vacías. budget[0] es el presupuesto de nodos (se decrementa).
     * Devuelve false si no hay solución o se agota el presupuesto; en ese caso el tablero queda como estaba.
     */
    private fun fillFull(grid: IntArray, r: Reglas, rng: Random, budget: IntArray): Boolean {
        // When the budget reaches zero every pending level returns false and resets its cell, so
        // the grid unwinds to its earlier state.
        if (budget[0] <= 0) return false
        budget[0]--
        val (c, cand) = mrv(grid, r)
        if (c == -2) return true
        if (c == -1) return false
        // Shuffling the candidate order is what makes each seed produce a different full grid.
        val digits = digitsOf(cand); shuffle(digits, rng)
        for (d in digits) {
            grid[c] = d
            // With soloPeers rules there are no cages or lines, so this check passes whenever
            // candMask allowed the digit.
            if (restriccionesOk(grid, c, r) && fillFull(grid, r, rng, budget)) return true
            grid[c] = 0
        }
        return false
    }

    /** Contador con tope (devuelve enseguida en `limite`). Restaura el tablero. */
    private fun count(grid: IntArray, r: Reglas, limite: Int): Int {
        val (c, cand) = mrv(grid, r)
        if (c == -2) return 1
        if (c == -1) return 0
        var total = 0
        for (d in 1..9) {
            if (cand and (1 shl d) == 0) continue
            grid[c] = d
            // Passing limite - total lets a subtree stop once the overall count reaches the limit.
            // With limite 2, after one solution the next branch only needs to find one more.
            if (restriccionesOk(grid, c, r)) total += count(grid, r, limite - total)
            grid[c] = 0
            // The cell is cleared before returning, so count leaves the grid as it found it.
            if (total >= limite) return total
        }
        return total
    }

    /** @return Pair(celda MRV, máscara) o (-2,0) completo / (-1,0) atascado. */
    private fun mrv(grid: IntArray, r: Reglas): Pair<Int, Int> {
        // best stays -2 only when no cell is empty. bestCount starts at 10, above the largest
        // possible candidate count of 9.
        var best = -2; var bestCount = 10; var bestMask = 0
        for (c in 0..80) {
            if (grid[c] != 0) continue
            val m = candMask(grid, c, r); val k = Integer.bitCount(m)
            if (k == 0) return -1 to 0
            // A one-candidate cell cannot be beaten, so the scan stops early.
            if (k < bestCount) { best = c; bestMask = m; bestCount = k; if (k == 1) return best to bestMask }
        }
        return best to bestMask
    }

    /** Solver lógico: ¿se resuelve sólo con naked/hidden singles? */
    private fun resolublePorSingles(base: IntArray, r: Reglas): Boolean {
        val g = base.copyOf()
        while (true) {
            var progreso = false
            for (c in 0..80) {
                if (g[c] != 0) continue
                val m = candMask(g, c, r)
                if (m == 0) return false
                // Naked singles are written at once, so later cells in the same pass see them.
                if (Integer.bitCount(m) == 1) { g[c] = Integer.numberOfTrailingZeros(m); progreso = true }
            }
            // Hidden single: a digit absent from the group with exactly one possible cell.
            // Placements made earlier in the same pass are already visible here. Only 9-cell
            // groups hold every digit: Killer cages and short Argyle diagonals only forbid repeats.
            for (grp in r.groups) if (grp.size == 9) for (d in 1..9) {
                if (grp.any { g[it] == d }) continue
                var donde = -1; var n = 0
                for (c in grp) if (g[c] == 0 && candMask(g, c, r) and (1 shl d) != 0) { n++; donde = c }
                if (n == 1) { g[donde] = d; progreso = true }
            }
            // The puzzle counts as solvable only if a pass ends with the grid full. A pass that
            // places nothing ends the loop with false.
            if (g.all { it != 0 }) return true
            if (!progreso) return false
        }
    }

    // -------- cavado --------

    /** Borra pistas en orden aleatorio mientras la solución sea única y, si la dificultad lo pide, lógica. */
    private fun dig(grid: IntArray, r: Reglas, objetivo: Int, soloLogica: Boolean, rng: Random) {
        val orden = IntArray(81) { it }.also { shuffle(it, rng) }
        var pistas = 81
        for (c in orden) {
            // Each cell is tried once, so the result can keep more clues than objetivo if removals
            // keep failing.
            if (pistas <= objetivo) break
            val saved = grid[c]
            grid[c] = 0
            // A removal stands only if the solution stays unique (a count capped at 2 returns 1)
            // and, when asked for, singles still solve it.
            if (contarSoluciones(grid, r, 2) != 1 || (soloLogica && !resolublePorSingles(grid, r))) {
                grid[c] = saved
            } else {
                pistas--
            }
        }
    }

    // -------- regiones --------

    private fun boxes(): List<IntArray> = (0 until 9).map { b ->
        val r0 = (b / 3) * 3; val c0 = (b % 3) * 3
        IntArray(9) { i -> (r0 + i / 3) * 9 + (c0 + i % 3) }
    }

    private fun regionGroups(reg: IntArray): List<IntArray> = (0 until 9).map { id ->
        IntArray(81) { it }.filter { reg[it] == id }.toIntArray()
    }

    /** Jigsaw: 9 regiones conexas de exactamente 9 celdas. */
    private fun jigsaw(rng: Random): IntArray {
        // Fifty layouts are tried before returning standard boxes.
        repeat(50) {
            val reg = IntArray(81) { -1 }
            val seeds = ArrayList<Int>(9)
            val usados = HashSet<Int>()
            for (cent in CENTROS) {
                var s = cent
                for (t in 0 until 10) {
                    // Each seed moves at most one row and one column from its box centre. It keeps
                    // the centre if ten tries all hit used cells.
                    val r = (s / 9 + rng.nextInt(3) - 1).coerceIn(0, 8)
                    val c = (s % 9 + rng.nextInt(3) - 1).coerceIn(0, 8)
                    val ns = r * 9 + c
                    if (ns !in usados) { s = ns; break }
                }
                usados.add(s); seeds.add(s)
            }
            val cola = ArrayDeque<Int>()
            seeds.forEachIndexed { id, s -> reg[s] = id; cola.addLast(s) }
            // A breadth-first flood from all nine seeds at once gives every cell to a nearby seed.
            // Region sizes come out uneven, so rebalancing follows.
            while (cola.isNotEmpty()) {
                val c = cola.removeFirst()
                for (n in ortog(c).toMutableList().also { shuffle(it, rng) }) {
                    if (reg[n] == -1) { reg[n] = reg[c]; cola.addLast(n) }
                }
            }
            // Sizes always add up to 81, so some region is over 9 whenever the layout is not yet
            // balanced.
            val tam = IntArray(9); for (c in 0..80) tam[reg[c]]++
            if (rebalancear(reg, tam, rng)) return reg
        }
        // respaldo: cajas estándar
        return IntArray(81) { (it / 9 / 3) * 3 + (it % 9 / 3) }
    }

    /** Mueve celdas de frontera de regiones sobradas a vecinas con falta, manteniendo la conexión, hasta equilibrar a 9. */
    private fun rebalancear(reg: IntArray, tam: IntArray, rng: Random): Boolean {
        var intentos = 0
        while (intentos < 8000) {
            if (tam.all { it == 9 }) return true
            val grandes = (0 until 9).filter { tam[it] > 9 }
            if (grandes.isEmpty()) return false
            val origen = grandes[rng.nextInt(grandes.size)]
            val candidatas = ArrayList<Pair<Int, Int>>()
            // Only boundary cells of the oversized region next to a region still under 9 are
            // candidates; cells next to several such regions appear more than once.
            for (c in 0..80) if (reg[c] == origen)
                for (n in ortog(c)) if (reg[n] != origen && tam[reg[n]] < 9) candidatas.add(c to reg[n])
            if (candidatas.isNotEmpty()) {
                val (c, destino) = candidatas[rng.nextInt(candidatas.size)]
                reg[c] = destino
                // The moved cell touches its new region, so only the old region's connectivity
                // needs checking. The move is undone if it splits the old region.
                if (conexa(reg, origen)) { tam[origen]--; tam[destino]++ } else reg[c] = origen
            }
            intentos++
        }
        return tam.all { it == 9 }
    }

    /**
     * Walks from the region's first cell and compares cells reached with cells owned; a region
     * with no cells counts as connected.
     */
    private fun conexa(reg: IntArray, id: Int): Boolean {
        var ini = -1; var total = 0
        for (c in 0..80) if (reg[c] == id) { total++; if (ini == -1) ini = c }
        if (ini == -1) return true
        val visto = BooleanArray(81); val cola = ArrayDeque<Int>()
        visto[ini] = true; cola.addLast(ini); var n = 0
        while (cola.isNotEmpty()) {
            // removeLast makes this a depth-first walk; order does not change the count.
            val c = cola.removeLast(); n++
            for (x in ortog(c)) if (!visto[x] && reg[x] == id) { visto[x] = true; cola.addLast(x) }
        }
        return n == total
    }

    /** Chains: camino hamiltoniano aleatorio partido en 9 tramos consecutivos de 9 celdas. */
    private fun chains(rng: Random): IntArray {
        // empieza en serpiente
        val camino = IntArray(81)
        var k = 0
        for (r in 0 until 9) {
            val rango = if (r % 2 == 0) 0..8 else 8 downTo 0
            for (c in rango) camino[k++] = r * 9 + c
        }
        val pos = IntArray(81); for (i in 0..80) pos[camino[i]] = i
        // movimientos de reversión aleatorios por ambos extremos (mantienen la ruta hamiltoniana)
        var t = 0
        while (t < 4000) {
            val desdeInicio = rng.nextBoolean()
            val extremo = if (desdeInicio) camino[0] else camino[80]
            val vecinos = ortog(extremo).toMutableList().also { shuffle(it, rng) }
            for (v in vecinos) {
                // j is v's position on the path; an endpoint's path neighbour sits at position 1
                // or 79 and is excluded by the bounds below.
                val j = pos[v]
                if (desdeInicio && j >= 2) {
                    // Reversing positions 0..j-1 puts the old start at j-1, next to its neighbour
                    // v at j, so every step of the path is still orthogonal.
                    var a = 0; var b = j - 1
                    while (a < b) { val x = camino[a]; camino[a] = camino[b]; camino[b] = x
                        pos[camino[a]] = a; pos[camino[b]] = b; a++; b-- }
                    break
                }
                if (!desdeInicio && j <= 78) {
                    // Reversing positions j+1..80 likewise brings the old end next to v.
                    var a = j + 1; var b = 80
                    while (a < b) { val x = camino[a]; camino[a] = camino[b]; camino[b] = x
                        pos[camino[a]] = a; pos[camino[b]] = b; a++; b-- }
                    break
                }
            }
            t++
        }
        val cadena = IntArray(81)
        // Consecutive runs of 9 path cells become chains 0..8, so every chain is connected and has
        // exactly 9 cells.
        for (i in 0..80) cadena[camino[i]] = i / 9
        return cadena
    }

    // -------- Killer --------

    private fun jaulas(sol: IntArray, rng: Random): List<Cage> {
        val cageOf = IntArray(81) { -1 }
        val cages = ArrayList<Cage>()
        for (start in IntArray(81) { it }.also { shuffle(it, rng) }) {
            if (cageOf[start] != -1) continue
            // Target sizes are 2 to 4 cells; a cage stays smaller when it runs out of free
            // neighbours with new values.
            val objetivo = 2 + rng.nextInt(3)
            val miembros = ArrayList<Int>()
            cageOf[start] = cages.size; miembros.add(start)
            val valores = HashSet<Int>(); valores.add(sol[start])
            while (miembros.size < objetivo) {
                val candidatas = ArrayList<Int>()
                // A cell next to several members is listed repeatedly, which makes it more likely
                // to be chosen.
                for (c in miembros) for (n in ortog(c)) {
                    // vecinas libres que no repitan valor en la jaula
                    if (cageOf[n] == -1 && sol[n] !in valores) candidatas.add(n)
                }
                if (candidatas.isEmpty()) break // la jaula queda más pequeña (puede ser de 1)
                val n = candidatas[rng.nextInt(candidatas.size)]
                cageOf[n] = cages.size; miembros.add(n); valores.add(sol[n])
            }
            // Each cage's sum comes from the solution, and its index in cages matches the id
            // stored in cageOf.
            cages.add(Cage(miembros.toIntArray(), miembros.sumOf { sol[it] }, noRepite = true))
        }
        return cages
    }

    // -------- helpers --------

    private fun peersOf(groups: List<IntArray>): Array<IntArray> {
        val s = Array(81) { HashSet<Int>() }
        // The hash sets merge peers shared by several groups, such as a cell in the same row and
        // the same box.
        for (g in groups) for (a in g) for (b in g) if (a != b) s[a].add(b)
        return Array(81) { s[it].toIntArray() }
    }

    /**
     * Holds only the uniqueness groups with every digit allowed; used to fill the base grid before
     * any variant rules exist.
     */
    private fun soloPeers(groups: List<IntArray>) = Reglas(
        groups, peersOf(groups), IntArray(81) { TODOS },
        Array(81) { emptyList() }, Array(81) { emptyList() }, emptyList(),
        Array(81) { emptyList() }, emptyList(),
    )

    private fun ortog(i: Int): IntArray {
        val r = i / 9; val c = i % 9
        val res = ArrayList<Int>(4)
        // Edge cells get fewer than four neighbours: corner 0 gets only 9 and 1.
        if (r > 0) res.add(i - 9); if (r < 8) res.add(i + 9)
        if (c > 0) res.add(i - 1); if (c < 8) res.add(i + 1)
        return res.toIntArray()
    }

    private fun adyacentes(soloOrtogonales: Boolean, mismaCaja: Boolean = false, accion: (Int, Int) -> Unit) {
        for (r in 0 until 9) for (c in 0 until 9) {
            val i = r * 9 + c
            // Each horizontal and vertical pair is visited once, with a < b. With mismaCaja, pairs
            // crossing a box border (column or row index 2, 5) are skipped.
            if (c < 8 && (!mismaCaja || c % 3 != 2)) accion(i, i + 1)
            if (r < 8 && (!mismaCaja || r % 3 != 2)) accion(i, i + 9)
        }
    }

    private fun seedFor(v: Variant, dif: Dificultad, index: Int): Long {
        var h = 1125899906842597L
        // Polynomial string hash with base 31 over the id, ordinal and index. Long overflow just
        // wraps and keeps it deterministic.
        for (ch in "${v.id}|${dif.ordinal}|$index") h = h * 31 + ch.code
        return h
    }

    private fun digitsOf(mask: Int): IntArray {
        val res = ArrayList<Int>(9)
        for (d in 1..9) if (mask and (1 shl d) != 0) res.add(d)
        return res.toIntArray()
    }

    private fun shuffle(a: IntArray, rng: Random) {
        // Fisher–Yates: each position swaps with a random index at or below it.
        for (i in a.size - 1 downTo 0) {
            val j = rng.nextInt(i + 1); val t = a[i]; a[i] = a[j]; a[j] = t
        }
    }

    private fun shuffle(a: MutableList<Int>, rng: Random) {
        for (i in a.size - 1 downTo 0) {
            val j = rng.nextInt(i + 1); val t = a[i]; a[i] = a[j]; a[j] = t
        }
    }

    /**
     * Works on a copy, so the caller's grid is never touched even while counting.
     */
    fun contarSoluciones(grid: IntArray, reglas: Reglas, limite: Int): Int = count(grid.copyOf(), reglas, limite)
    /**
     * Fixed seeds give the same sample layout on every call.
     */
    fun jigsawEjemplo(): IntArray = jigsaw(Random(7))
    fun chainEjemplo(): IntArray = chains(Random(11))
}
