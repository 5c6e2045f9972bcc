/*
 * Tests Progreso against the app's DataStore under Robolectric, clearing the store before each
 * test because it persists across tests in the process. The cases cover counters kept per variant
 * and difficulty, rejection of saved arrays that are not 81 long, and the split between
 * in-progress and completed ids.
 */
package com.lanromex.nonet.data

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProgresoTest {

    private val contexto = ApplicationProvider.getApplicationContext<Application>()
    private val progreso = Progreso(contexto)

    @Before fun limpiar() { runBlocking { contexto.dataStore.edit { it.clear() } } }

    @Test fun elContadorEsPropioDeCadaCombo() = runBlocking {
        // Each combo counts separately. Three calls on x/2 give 1, 2, 3, and x/3 starts again at
        // 1. The stored map holds the next number (x:2 → 4), and a combo never generated counts 1.
        assertEquals(listOf(1, 2, 3), List(3) { progreso.generarSiguiente("x", 2) })
        assertEquals(1, progreso.generarSiguiente("x", 3))
        assertEquals(mapOf("x:2" to 4, "x:3" to 2), progreso.generados.first())
        assertEquals(1, progreso.cuenta("killer", 0).first())
    }

    @Test fun unGuardadoDeOtroLargoSeIgnora() = runBlocking {
        contexto.dataStore.edit {
            // Entries are stored as a digit string and notes as comma-separated numbers. Both are
            // written here with 80 values instead of 81.
            it[stringPreferencesKey("e:corto")] = "1".repeat(80)
            it[stringPreferencesKey("k:corto")] = List(80) { "0" }.joinToString(",")
        }
        assertNull(progreso.cargarEntradas("corto"))
        assertNull(progreso.cargarNotas("corto"))
        // Notes reach 160, so multi-digit values must round-trip through storage.
        val entradas = IntArray(81) { it % 10 }; val notas = IntArray(81) { it * 2 }
        progreso.guardar("bien", entradas, notas)
        assertArrayEquals(entradas, progreso.cargarEntradas("bien"))
        assertArrayEquals(notas, progreso.cargarNotas("bien"))
    }

    @Test fun loCompletadoNoEstaEnCurso() = runBlocking {
        progreso.guardar("a", IntArray(81), IntArray(81))
        progreso.guardar("b", IntArray(81), IntArray(81))
        // Marking an id completed moves it out of the in-progress set.
        progreso.marcarCompletado("b")
        assertEquals(setOf("a"), progreso.enCurso.first())
        assertEquals(setOf("b"), progreso.completados.first())
    }
}
