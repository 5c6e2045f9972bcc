/*
 * Drives the app through MainActivity the way a player would, then reads the results back from the
 * activity's NonetViewModel. Each test clears the DataStore, launches the activity and taps nodes
 * found either by text or by their index among the clickable nodes. The puzzle helpers pick an
 * empty cell, a fixed cell or a wrong digit from the opened puzzle's givens and solution, so the
 * tests work on whichever puzzle is generated.
 */
package com.lanromex.nonet

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.lanromex.nonet.data.Progreso
import com.lanromex.nonet.data.dataStore
import com.lanromex.nonet.game.Puzzle
import com.lanromex.nonet.model.Dificultad
import com.lanromex.nonet.model.Variant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Los trabajos del juego, desde MainActivity y como los hace un jugador. */
// Pantalla de teléfono, para que el menú y el tablero quepan enteros.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class JuegoTest {

    /**
     * The empty rule attaches to whatever compose content is on screen, because the activity is
     * launched by hand in the setup.
     */
    @get:Rule val regla = createEmptyComposeRule()
    private lateinit var escena: ActivityScenario<MainActivity>
    /**
     * This is the same application context whose dataStore the app reads, so clearing it here
     * resets the app's progress.
     */
    private val contexto = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before fun arrancar() {
        // El DataStore vive todo el proceso: cada prueba empieza sin progreso.
        runBlocking { contexto.dataStore.edit { it.clear() } }
        // The launch comes after the clear so that the new ViewModel starts from an empty store.
        escena = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun cerrar() = escena.close()

    private fun vm(): NonetViewModel {
        lateinit var m: NonetViewModel
        // onActivity runs synchronously, so m is set before it is returned. The provider gives
        // back the instance the screen uses for as long as that activity lives.
        escena.onActivity { m = ViewModelProvider(it)[NonetViewModel::class.java] }
        return m
    }
    /**
     * This is null until a puzzle is opened, so it is only called after abrirPrimero or abrir.
     */
    private fun puzzle(): Puzzle = vm().puzzle!!
    private fun texto(t: String) = regla.onNodeWithText(t)
    /**
     * This waits up to 10 s for any node whose text contains t, because the board appears only
     * after generation finishes.
     */
    private fun esperar(t: String) = regla.waitUntil(10_000) {
        regla.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    // Lo pulsable del tablero, en orden: "‹  menú", las 81 celdas, deshacer, rehacer, comprobar,
    // las teclas 1..9, edit, borrar y pista.
    private fun celda(i: Int) = regla.onAllNodes(hasClickAction())[1 + i]
    /**
     * The clickable nodes are numbered this way: the menu button is 0, cells are 1..81, and undo,
     * redo and check are 82..84. Key d is therefore at 84 + d, so tecla(1) is 85 and tecla(9) is
     * 93.
     */
    private fun tecla(d: Int) = regla.onAllNodes(hasClickAction())[84 + d]
    /**
     * The digit is chosen first and the cell tapped second, which is the input order the board
     * expects.
     */
    private fun poner(d: Int, i: Int) { tecla(d).performClick(); celda(i).performClick() }
    private fun abrirPrimero() { texto("1").performClick(); esperar("pista") }
    /**
     * This returns the first cell from desde onward that has no given. It throws if every later
     * cell is fixed.
     */
    private fun libre(desde: Int = 0) = (desde until 81).first { puzzle().givens[it] == 0 }
    private fun fija() = puzzle().givens.indexOfFirst { it != 0 }
    /**
     * solution % 9 + 1 is never the solution digit: 9 becomes 1 and 4 becomes 5.
     */
    private fun mal(i: Int) = puzzle().solution[i] % 9 + 1

    @Test fun deslizarRecorreLasDieciochoVariantes() {
        for ((n, v) in Variant.entries.withIndex()) {
            texto("${n + 1}/18").assertIsDisplayed()
            texto(v.titulo).assertIsDisplayed()
            texto(v.regla).assertIsDisplayed()
            // There are 18 pages, so 17 swipes suffice and there is none after the last page.
            if (n < 17) { regla.onRoot().performTouchInput { swipeLeft() }; regla.waitForIdle() }
        }
    }

    @Test fun laDificultadEsDeTodasLasPaginas() {
        // This bumps the stored counter for combo "x" at difficulty 1. After "medio" is picked,
        // the second page therefore shows two generated puzzles and the first still shows one.
        runBlocking { Progreso(contexto).generarSiguiente("x", 1) }
        texto("medio").performClick()
        texto("1 generado").assertIsDisplayed()
        regla.onRoot().performTouchInput { swipeLeft() }
        texto("2 generados").assertIsDisplayed()
        texto("2").performClick(); esperar("pista")
        texto("Sudoku X").assertIsDisplayed()
        texto("  ·  medio").assertIsDisplayed()
        // The id reads variant, difficulty index and puzzle number. Menu entry "2" opens number 1,
        // so the menu labels are 1-based.
        assertEquals("x:1:1", puzzle().id)
    }

    @Test fun nuevoPuzzleLoGeneraYLoAbre() {
        texto("1 generado").assertIsDisplayed()
        texto("✦  nuevo puzzle").performClick(); esperar("pista")
        texto("Clásico").assertIsDisplayed()
        texto("  ·  fácil").assertIsDisplayed()
        texto("‹  menú").performClick()
        // Generating a new puzzle raised the count from 1 to 2, and its entry now shows in the
        // menu.
        texto("2 generados").assertIsDisplayed()
        texto("2").assertIsDisplayed()
    }

    @Test fun unaJugadaDejaElPuzzleEnCurso() {
        abrirPrimero()
        assertEquals("clasico:0:0", puzzle().id)
        poner(1, libre())
        texto("‹  menú").performClick()
        // Progress is saved asynchronously, so the test waits for the id to reach the in-progress
        // set.
        regla.waitUntil(5_000) { "clasico:0:0" in vm().enCurso }
        assertFalse("clasico:0:0" in vm().completados)
    }

    @Test fun abrirOtroAntesDeQueAcabeLaCargaAbreElUltimo() {
        // El clásico se genera al momento, el jigsaw tarda: el primero no debe ocupar el tablero.
        vm().abrir(Variant.CLASICO, Dificultad.FACIL, 0)
        vm().abrir(Variant.JIGSAW, Dificultad.MEDIO, 1)
        // Only the last abrir should fill the board, even though the earlier, faster one finishes
        // first.
        regla.waitUntil(20_000) { !vm().generando }
        assertEquals("jigsaw:1:1", puzzle().id)
    }

    @Test fun digitosEntranSeQuitanYChocan() {
        abrirPrimero()
        val i = libre(); val d = mal(i)
        // Each key shows how many of its digit are still missing: 9 minus the copies already on
        // the board.
        val quedan = 9 - vm().entradas.count { it == d }
        poner(d, i)
        celda(i).assertTextContains("$d")
        tecla(d).assertTextContains("${quedan - 1}")
        // Tapping the cell again with the same digit selected empties it.
        celda(i).performClick()
        assertEquals(0, vm().entradas[i])
        val f = fija(); val antes = puzzle().givens[f]
        // A fixed cell keeps its given value whatever digit is tapped onto it.
        tecla(antes % 9 + 1).performClick(); celda(f).performClick()
        assertEquals(antes, vm().entradas[f])
        // Un dígito igual al de una vecina fija choca con ella.
        val j = (0 until 81).first { c -> puzzle().givens[c] == 0 && puzzle().peers[c].any { puzzle().givens[it] != 0 } }
        val vecina = puzzle().peers[j].first { puzzle().givens[it] != 0 }
        poner(puzzle().givens[vecina], j)
        assertTrue(vm().conflictos().containsAll(listOf(j, vecina)))
    }

    @Test fun editApuntaNotasSoloEnCeldasVacias() {
        abrirPrimero()
        val i = libre(); val lleno = libre(i + 1)
        poner(puzzle().solution[lleno], lleno)
        texto("edit").performClick()
        texto("edit ✓").assertIsDisplayed()
        poner(3, i)
        // Notes are a bitmask with bit d set for digit d, so a note of 3 gives 8.
        assertEquals(1 shl 3, vm().notas[i])
        celda(i).performClick()
        assertEquals(0, vm().notas[i])
        // Notes are not taken on cells that hold an entry or a given.
        celda(lleno).performClick(); celda(fija()).performClick()
        assertEquals(0, vm().notas[lleno])
        assertEquals(0, vm().notas[fija()])
    }

    @Test fun borrarQuitaEntradaYNotas() {
        abrirPrimero()
        val a = libre(); val b = libre(a + 1)
        poner(mal(a), a)
        texto("edit").performClick(); poner(5, b)
        // In erase mode, each tapped cell loses both its entry and its notes.
        texto("borrar").performClick()
        celda(a).performClick(); celda(b).performClick()
        assertEquals(0, vm().entradas[a])
        assertEquals(0, vm().notas[b])
    }

    @Test fun deshacerYRehacerUnPasoCadaVez() {
        abrirPrimero()
        // Undo starts disabled because there is no history yet.
        texto("deshacer").assertIsNotEnabled()
        val a = libre(); val b = libre(a + 1)
        poner(4, a); poner(6, b)
        texto("deshacer").performClick()
        assertEquals(listOf(4, 0), listOf(vm().entradas[a], vm().entradas[b]))
        texto("rehacer").performClick()
        assertEquals(listOf(4, 6), listOf(vm().entradas[a], vm().entradas[b]))
    }

    @Test fun comprobarMarcaLoQueEstaMal() {
        abrirPrimero()
        val i = libre()
        poner(mal(i), i)
        texto("comprobar").performClick()
        texto("1 por revisar").assertIsDisplayed()
    }

    @Test fun pistaRellenaLaCeldaEnFocoOLaPrimeraMal() {
        abrirPrimero()
        val primera = libre(); val otra = libre(primera + 1)
        // otra is the last tapped cell and holds a wrong digit, so the hint corrects it and leaves
        // primera empty. After a fixed cell is focused, the hint goes to primera instead.
        poner(mal(otra), otra)
        texto("pista").performClick()
        assertEquals(puzzle().solution[otra], vm().entradas[otra])
        assertEquals(0, vm().entradas[primera])
        celda(fija()).performClick()
        texto("pista").performClick()
        assertEquals(puzzle().solution[primera], vm().entradas[primera])
    }

    @Test fun resolverloTodoLoDaPorHecho() {
        abrirPrimero()
        // Every empty cell is filled with its solution digit.
        for (i in 0 until 81) if (puzzle().givens[i] == 0) poner(puzzle().solution[i], i)
        texto("¡resuelto!").assertIsDisplayed()
        regla.waitUntil(5_000) { "clasico:0:0" in vm().completados }
        assertFalse("clasico:0:0" in vm().enCurso)
        // Deshacer la última jugada lo deja sin resolver.
        texto("deshacer").performClick()
        assertFalse(vm().completado)
    }

    @Test fun elProgresoSigueTrasCerrarLaApp() {
        abrirPrimero()
        val a = libre(); val b = libre(a + 1)
        poner(7, a)
        texto("edit").performClick(); poner(2, b)
        val antes = vm()
        // The test waits until the note (bit 2, value 4) is persisted, so closing the activity
        // cannot lose it.
        regla.waitUntil(5_000) { runBlocking { Progreso(contexto).cargarNotas("clasico:0:0") }?.get(b) == 1 shl 2 }
        escena.close()
        escena = ActivityScenario.launch(MainActivity::class.java)
        // A new ViewModel instance shows that the values checked next come from storage, not from
        // memory.
        assertTrue(vm() !== antes)
        abrirPrimero()
        assertEquals(7, vm().entradas[a])
        assertEquals(1 shl 2, vm().notas[b])
    }

    @Test fun volverAlMenuConElBotonYConAtras() {
        abrirPrimero()
        texto("‹  menú").performClick()
        texto("nonet").assertIsDisplayed()
        abrirPrimero()
        // The system back button returns to the menu as well.
        Espresso.pressBack()
        texto("nonet").assertIsDisplayed()
    }
}
