package com.lanromex.nonet.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** El DataStore de preferencias de la app, uno por proceso. */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "progreso")

/**
 * Repositorio local de progreso, grid-agnóstico. Persiste:
 * - el siguiente número de generación por variante y dificultad;
 * - el tablero y las notas del juego por instancia (se puede cerrar la app y retomar);
 * - el conjunto de instancias completadas.
 */
class Progreso(context: Context) {

    private val store: DataStore<Preferences> = context.applicationContext.dataStore

    /** n (siguiente) registrado por "{variant.id}:{dif}". */
    val generados: Flow<Map<String, Int>> = store.data.map { p ->
        p.asMap().mapNotNull { (key, value) ->
            if (key.name.startsWith(GEN_PREFIX) && value is Int) {
                // A stored key "n:v:2" is exposed as "v:2", the same form cuenta looks up.
                key.name.removePrefix(GEN_PREFIX) to value
            } else null
        }.toMap()
    }

    /** Instancias completadas. */
    val completados: Flow<Set<String>> = store.data.map { p ->
        p[COMPLETADOS] ?: emptySet()
    }

    /**
     * Instancias con tablero guardado que aún no están completadas.
     */
    val enCurso: Flow<Set<String>> = store.data.map { p ->
        val enCurso = buildSet {
            p.asMap().keys.forEach { key ->
                if (key.name.startsWith(ENTRADAS_PREFIX)) {
                    add(key.name.removePrefix(ENTRADAS_PREFIX))
                }
            }
        }
        // Completed puzzles keep their saved board, so they are subtracted here.
        enCurso - (p[COMPLETADOS] ?: emptySet())
    }

    /** Siguiente número de generación para una variante y dificultad (1 si no hay ninguno). */
    fun cuenta(variantId: String, dif: Int): Flow<Int> =
        generados.map { it["$variantId:$dif"] ?: 1 }

    /**
     * Reserva y devuelve el siguiente número de generación para una
     * variante y dificultad, y lo incrementa. Atómico vía DataStore.
     */
    suspend fun generarSiguiente(variantId: String, dif: Int): Int {
        val key = intPreferencesKey("$GEN_PREFIX$variantId:$dif")
        var nuevo = 1
        store.edit { prefs ->
            val actual = prefs[key] ?: 1
            // Edits are serialized and this value comes from inside the transaction, so concurrent
            // calls never get the same number. The first call returns 1 and stores 2.
            nuevo = actual
            prefs[key] = actual + 1
        }
        return nuevo
    }

    /** Tablero guardado del juego (las entradas del jugador), o null. */
    suspend fun cargarEntradas(puzzleId: String): IntArray? {
        val p = store.data.first()
        val s = p[stringPreferencesKey("$ENTRADAS_PREFIX$puzzleId")] ?: return null
        // Only a full 81-cell board is accepted; any other length is treated as no save. A
        // non-digit character loads as 0.
        if (s.length != 81) return null
        return IntArray(81) { i -> s[i].digitToIntOrNull() ?: 0 }
    }

    /** Notas guardadas del juego, o null. */
    suspend fun cargarNotas(puzzleId: String): IntArray? {
        val p = store.data.first()
        val s = p[stringPreferencesKey("$NOTAS_PREFIX$puzzleId")] ?: return null
        val partes = s.split(',')
        // Notes use one comma-separated integer per cell; any count other than 81 is discarded.
        if (partes.size != 81) return null
        return IntArray(81) { i -> partes[i].toIntOrNull() ?: 0 }
    }

    /** Guarda tablero y notas en una escritura. */
    suspend fun guardar(puzzleId: String, entradas: IntArray, notas: IntArray) {
        store.edit { prefs ->
            prefs[stringPreferencesKey("$ENTRADAS_PREFIX$puzzleId")] =
                entradas.joinToString("") { it.coerceIn(0, 9).toString() }
            prefs[stringPreferencesKey("$NOTAS_PREFIX$puzzleId")] =
                notas.joinToString(",")
        }
    }

    /** Marca un puzzle como completado. */
    suspend fun marcarCompletado(puzzleId: String) {
        store.edit { prefs ->
            prefs[COMPLETADOS] = (prefs[COMPLETADOS] ?: emptySet()) + puzzleId
        }
    }

    private companion object {
        /**
         * The prefixes must stay distinct, since generados and enCurso select keys by scanning
         * prefixes.
         */
        const val GEN_PREFIX = "n:"
        const val ENTRADAS_PREFIX = "e:"
        const val NOTAS_PREFIX = "k:"
        val COMPLETADOS = stringSetPreferencesKey("completados")
    }
}
