/*
 * Keeps the state of a 9×9 number puzzle game for Compose screens: the menu choice, saved progress
 * mirrored from Progreso, and the board being played. Opening a puzzle builds it off the main
 * thread with Motor, lays saved entries and notes over the givens, and exposes both as observable
 * lists. Each board edit pushes a snapshot to the undo history, changes the cells, rechecks
 * victory and saves a copy through Progreso in a coroutine. Undo and redo move whole snapshots
 * between two stacks and recompute the completed flag.
 */
package com.lanromex.nonet

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanromex.nonet.data.Progreso
import com.lanromex.nonet.game.Motor
import com.lanromex.nonet.game.Puzzle
import com.lanromex.nonet.model.Dificultad
import com.lanromex.nonet.model.Variant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class NonetViewModel(app: Application) : AndroidViewModel(app) {

    private val progreso = Progreso(app)

    // Navegación
    var pantalla by mutableStateOf<Pantalla>(Pantalla.Menu)
        private set
    var variante by mutableStateOf(Variant.CLASICO)
        private set
    var dificultad by mutableStateOf(Dificultad.FACIL)
        private set

    // Progreso guardado (generados: "variante:dificultad" → cantidad)
    var generados by mutableStateOf<Map<String, Int>>(emptyMap()); internal set
    var completados by mutableStateOf<Set<String>>(emptySet()); internal set
    var enCurso by mutableStateOf<Set<String>>(emptySet()); internal set

    // Tablero actual
    var puzzle by mutableStateOf<Puzzle?>(null)
        private set
    var generando by mutableStateOf(false)
        private set
    var completado by mutableStateOf(false)
        private set

    // Selección y modo
    var activo by mutableIntStateOf(1)
        private set // 1..9 o BORRAR
    var celdaFoco by mutableIntStateOf(-1)
        private set
    var modoEdicion by mutableStateOf(false) // false=introducir, true=apuntar
        private set
    var errores by mutableStateOf<Set<Int>>(emptySet()) // resaltados por comprobar
        private set

    // Estado de juego: solo entradas y notas son observables; las fijas vienen del Puzzle.
    private val historial = ArrayDeque<Pair<IntArray, IntArray>>()
    private val rehacer = ArrayDeque<Pair<IntArray, IntArray>>()
    // La carga en curso: abrir otro puzzle la cancela, para que no pise al nuevo.
    private var carga: Job? = null
    var puedeDeshacer by mutableStateOf(false)
        private set
    var puedeRehacer by mutableStateOf(false)
        private set
    /**
     * abrir replaces this list with a new one, so observers must read the property again rather
     * than keep the old list.
     */
    var entradas: SnapshotStateList<Int> = mutableStateListOf<Int>().apply { repeat(81) { add(0) } }
        private set
    var notas: SnapshotStateList<Int> = mutableStateListOf<Int>().apply { repeat(81) { add(0) } }
        private set

    companion object { const val BORRAR = -1 }

    init {
        // These collectors run for the life of the ViewModel and keep the three mirror fields
        // equal to what Progreso emits.
        viewModelScope.launch { progreso.generados.collect { generados = it } }
        viewModelScope.launch { progreso.completados.collect { completados = it } }
        viewModelScope.launch { progreso.enCurso.collect { enCurso = it } }
    }

    // ===== Menú =====
    fun elegirVariante(v: Variant) { variante = v }
    fun elegirDificultad(d: Dificultad) { dificultad = d }
    /**
     * A combo with no key counts as 1. For example, if no entry exists for the key "id:0", the
     * result is 1.
     */
    fun cuenta(v: Variant = variante, d: Dificultad = dificultad): Int =
        generados[v.id + ":" + d.ordinal] ?: 1
    fun puzzleId(v: Variant, d: Dificultad, index: Int): String = v.id + ":" + d.ordinal + ":" + index

    /** Genera el siguiente puzzle de la combo. */
    fun generarNuevo(v: Variant = variante, d: Dificultad = dificultad) {
        viewModelScope.launch {
            // The number returned becomes the puzzle index passed to abrir.
            val n = progreso.generarSiguiente(v.id, d.ordinal)
            abrir(v, d, n)
        }
    }

    /** Abre un puzzle: lo genera en hilo de fondo, restaura estado guardado y entra al tablero. */
    fun abrir(v: Variant, d: Dificultad, index: Int) {
        variante = v
        dificultad = d
        pantalla = Pantalla.Tablero
        generando = true
        activo = 1
        celdaFoco = -1
        completado = false
        modoEdicion = false
        errores = emptySet()
        // The stacks are cleared before loading so undo cannot bring back the previous puzzle's
        // board.
        historial.clear(); rehacer.clear(); sincronizarPilas()
        carga?.cancel()
        carga = viewModelScope.launch {
            val p = withContext(Dispatchers.Default) { Motor.generar(v, d, index) }
            val savedGrid = progreso.cargarEntradas(p.id)
            val savedNotes = progreso.cargarNotas(p.id)
            val grid = p.givens.copyOf()
            // Only non-given cells take saved values, so the givens win even when the saved grid
            // differs from them.
            if (savedGrid != null) for (i in 0 until 81) if (p.givens[i] == 0) grid[i] = savedGrid[i]
            puzzle = p
            entradas = grid.toList().toMutableStateList()
            notas = (savedNotes ?: IntArray(81)).toList().toMutableStateList()
            // A restored board that is already solved opens as completed, which blocks further
            // edits in tocarCelda.
            completado = grid.contentEquals(p.solution)
            generando = false
        }
    }

    fun volverAlMenu() {
        pantalla = Pantalla.Menu
        puzzle = null
        celdaFoco = -1
    }

    // ===== Tablero =====
    fun esFija(i: Int): Boolean = puzzle?.let { it.givens[i] != 0 } ?: true

    /** Selecciona el dígito activo (1..9) o borrar. */
    fun elegirActivo(d: Int) { activo = d }
    fun activarBorrar() { activo = BORRAR }
    fun alternarEdicion() { modoEdicion = !modoEdicion }

    /** Aplica el modo a la celda [i] según [activo] y el modo. */
    fun tocarCelda(i: Int) {
        val p = puzzle ?: return
        celdaFoco = i
        // Focus still moves onto fixed cells and onto finished boards, but nothing is edited.
        if (completado || esFija(i)) return
        if (activo == BORRAR) {
            // Erasing an empty cell returns before the snapshot is pushed, so undo gains no step
            // that does nothing.
            if (entradas[i] == 0 && notas[i] == 0) return
            empujarHistorial(); entradas[i] = 0; notas[i] = 0
        } else if (modoEdicion) {
            if (entradas[i] != 0) return
            empujarHistorial()
            // Notes are a bitmask with bit d set for candidate d. For example, with activo 3 this
            // toggles 8 (1 shl 3), and bit 0 is never used.
            notas[i] = notas[i] xor (1 shl activo)
        } else {
            empujarHistorial()
            // Entering the digit the cell already holds clears the cell instead.
            entradas[i] = if (entradas[i] == activo) 0 else activo
            notas[i] = 0 // introducir limpia apuntes de la celda
        }
        errores = emptySet()
        comprobarVictoria(p)
        guardar()
    }

    fun deshacer() {
        if (historial.isEmpty()) return
        // The current board goes onto the redo stack before the older snapshot replaces it.
        rehacer.addLast(estadoActual())
        aplicar(historial.removeLast()); sincronizarPilas(); guardar()
    }

    fun rehacerJugada() {
        if (rehacer.isEmpty()) return
        historial.addLast(estadoActual())
        aplicar(rehacer.removeLast()); sincronizarPilas(); guardar()
    }

    fun comprobar() {
        val p = puzzle ?: return
        // Only filled cells that are wrong are flagged; empty cells are ignored. The set stays
        // until the next edit or hint clears it.
        errores = (0 until 81).filter { entradas[it] != 0 && entradas[it] != p.solution[it] }.toSet()
    }

    /** Pista: rellena la celda foco (o la primera vacía/incorrecta) con la solución. */
    fun pista() {
        val p = puzzle ?: return
        if (completado) return
        // The focused cell is used if it is editable and not yet correct. Otherwise the first
        // empty or wrong cell in index order is used. If there is none, nothing happens.
        val cand = celdaFoco.takeIf { it in 0..80 && !esFija(it) && entradas[it] != p.solution[it] }
            ?: (0 until 81).firstOrNull { !esFija(it) && entradas[it] != p.solution[it] }
            ?: return
        empujarHistorial()
        entradas[cand] = p.solution[cand]; notas[cand] = 0
        celdaFoco = cand
        errores = emptySet()
        comprobarVictoria(p); guardar()
    }

    /** Conflictos en vivo por la regla de unicidad en todos sus grupos. */
    fun conflictos(): Set<Int> {
        val p = puzzle ?: return emptySet()
        val bad = HashSet<Int>()
        for (i in 0 until 81) {
            val v = entradas[i]; if (v == 0) continue
            // Both cells of a clash are added. Each pair is seen from both sides, and the set
            // drops the duplicate.
            for (j in p.peers[i]) if (entradas[j] == v) { bad.add(i); bad.add(j) }
        }
        return bad
    }

    private fun comprobarVictoria(p: Puzzle) {
        // This only ever sets completado to true. Going back to false happens in aplicar when undo
        // leaves a board that is no longer solved.
        if ((0 until 81).all { entradas[it] == p.solution[it] }) {
            completado = true
            viewModelScope.launch { progreso.marcarCompletado(p.id) }
        }
    }

    private fun estadoActual(): Pair<IntArray, IntArray> = entradas.toIntArray() to notas.toIntArray()

    private fun empujarHistorial() {
        historial.addLast(estadoActual())
        // Past 200 snapshots the oldest is dropped, so undo can go back at most 200 steps.
        if (historial.size > 200) historial.removeFirst()
        rehacer.clear()
        sincronizarPilas()
    }

    /**
     * Aplica el estado (entradas, notas) y recalcula [completado],
     * de modo que deshacer/rehacer también lo revierta.
     */
    private fun aplicar(estado: Pair<IntArray, IntArray>) {
        val (e, nt) = estado
        for (i in 0 until 81) {
            entradas[i] = e[i]; notas[i] = nt[i]
        }
        // This is recomputed in both directions, so undoing the winning move reopens the board.
        puzzle?.let { p -> completado = (0 until 81).all { entradas[it] == p.solution[it] } } ?: run { completado = false }
    }

    private fun sincronizarPilas() {
        puedeDeshacer = historial.isNotEmpty()
        puedeRehacer = rehacer.isNotEmpty()
    }

    private fun guardar() {
        val p = puzzle ?: return
        // The board is copied before launching, so the save holds the board as it was at this
        // call, even if the player edits it before the coroutine runs.
        val e = entradas.toIntArray(); val nt = notas.toIntArray()
        viewModelScope.launch { progreso.guardar(p.id, e, nt) }
    }
}
