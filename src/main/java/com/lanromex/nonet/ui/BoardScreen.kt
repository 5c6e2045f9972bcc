/*
 * Draws the game screen: a header, a status line, then either a "generating" placeholder or the
 * board and keypad. All game state is read from NonetViewModel, and every tap goes back to it
 * (tocarCelda, elegirActivo, deshacer, pista and so on). The screen itself only remembers a shared
 * Paint and the variant's highlight set. The board puts a 9×9 grid of clickable Celda boxes under
 * a Canvas that draws grid lines, regions, Killer cages, edge marks and variant diagonals. When
 * the puzzle has border clues, a second Canvas over the margin draws them. Cells are indexed
 * row-major 0..80 as i = r*9 + c throughout.
 */
package com.lanromex.nonet.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.nonet.NonetViewModel
import com.lanromex.nonet.game.Arista
import com.lanromex.nonet.game.Borde
import com.lanromex.nonet.game.Cage
import com.lanromex.nonet.game.Puzzle
import com.lanromex.nonet.game.Rel
import com.lanromex.nonet.model.Variant
import com.lanromex.nonet.ui.theme.muyTenue
import com.lanromex.nonet.ui.theme.neonAmbar
import com.lanromex.nonet.ui.theme.neonCian
import com.lanromex.nonet.ui.theme.neonRosa
import com.lanromex.nonet.ui.theme.neonVerde
import com.lanromex.nonet.ui.theme.superficie
import com.lanromex.nonet.ui.theme.superficieAlta
import com.lanromex.nonet.ui.theme.tenue
import com.lanromex.nonet.ui.theme.vacio

/**
 * sombraDe compares this with reglas.allowed[i] for exact equality, so only a cell whose allowed
 * mask equals this value gets the PARIDAD shade; a mask with more or fewer bits set does not.
 */
private const val PARES = 0b101010100

/** Juego: tablero (Canvas con realces por variante) + teclado táctil. */
@Composable
internal fun BoardScreen(vm: NonetViewModel) {
    // Insets are padded before the scroll modifier, so the scrolling content starts inside the
    // system bars and the board plus keypad stay reachable on short screens.
    Column(
        Modifier
            .fillMaxSize()
            .background(vacio)
            .windowInsetsPadding(WindowInsets.systemBars)
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
    ) {
        // cabecera
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The clip comes before clickable, so the press ripple stays inside the pill shape
            // that RoundedCornerShape(50) gives.
            Text(
                "‹  menú",
                color = tenue,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable { vm.volverAlMenu() }
                    .padding(horizontal = 2.dp, vertical = 6.dp),
            )
            // This weighted spacer takes all the free width, which pushes the variant and
            // difficulty titles to the right edge.
            Spacer(Modifier.weight(1f))
            Text(vm.variante.titulo, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("  ·  ${vm.dificultad.titulo}", color = muyTenue, fontSize = 13.sp)
        }
        Spacer(Modifier.height(10.dp))

        // estado
        val estado = when {
            vm.completado -> "¡resuelto!"
            vm.errores.isNotEmpty() -> "${vm.errores.size} por revisar"
            else -> "elige un número y toca las celdas"
        }
        Text(
            estado,
            color = when {
                vm.completado -> neonVerde
                vm.errores.isNotEmpty() -> neonRosa
                else -> muyTenue
            },
            fontSize = 13.sp,
            fontWeight = if (vm.completado) FontWeight.Bold else FontWeight.Normal,
        )
        Spacer(Modifier.height(10.dp))

        // The board and keypad appear only once a puzzle exists and generation has stopped.
        // Tablero also returns early on a null puzzle.
        if (vm.generando || vm.puzzle == null) {
            Box(Modifier.fillMaxWidth().height(300.dp), contentAlignment = Alignment.Center) {
                Text("generando…", color = neonCian, fontSize = 16.sp)
            }
        } else {
            Tablero(vm)
            Spacer(Modifier.height(14.dp))
            Teclado(vm)
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
private fun Tablero(vm: NonetViewModel) {
    // If the puzzle disappears between this check and the caller's, nothing is drawn.
    val pz = vm.puzzle ?: return
    val variante = vm.variante
    // This is keyed on the variant's ordinal, so highlightCells is recomputed only when the
    // variant changes, not on every recomposition.
    val realce = remember(variante.ordinal) { variante.highlightCells() }
    val activo = vm.activo
    val foco = vm.celdaFoco
    // A focus outside 0..80 gives no peers. The peer list is turned into a hash set because it is
    // checked once for each of the 81 cells.
    val vecinas: Set<Int> =
        if (foco in 0..80) pz.peers[foco].toHashSet() else emptySet()
    // Conflicts are computed once per recomposition and shared by all 81 cells instead of being
    // computed per cell.
    val conflictos = vm.conflictos()
    val errores = vm.errores

    // One Paint is kept for the composable's lifetime and shared by drawBordes, drawCages and
    // drawAristas. Each one sets the colour and size it needs before drawing, and drawCages puts
    // back the CENTER alignment it changes.
    val labelPaint = remember {
        Paint().apply {
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }
    }
    // margen para las pistas de borde
    val margen = if (pz.borde != null) 24.dp else 0.dp

    // The outer box is square. The inner box is inset by margen on every side, so the grid side is
    // the outer width minus twice the margin, which is the same sum the border canvas uses for
    // tam.
    Box(Modifier.fillMaxWidth().aspectRatio(1f)) {
        Box(
            Modifier
                .fillMaxSize()
                .padding(margen)
                .clip(RoundedCornerShape(8.dp))
                .background(superficie),
        ) {
            // A null regiones means the standard 3×3 boxes. Otherwise each cell carries a region
            // id, and thick lines are drawn wherever neighbouring ids differ.
            val regiones = pz.regiones
            // celdas (relleno + texto + realce)
            Column(Modifier.fillMaxSize()) {
                repeat(9) { r ->
                    Row(Modifier.fillMaxWidth().weight(1f)) {
                        repeat(9) { c ->
                            val i = r * 9 + c
                            val valor = vm.entradas[i]
                            val nota = vm.notas[i]
                            val fija = vm.esFija(i)
                            // Only a digit 1..9 as activo highlights matching cells, so values
                            // such as BORRAR never highlight anything.
                            val coincideActivo = activo in 1..9 && vm.entradas[i] == activo
                            // A cell turns pink for a live conflict or for an error from the last
                            // check, whichever applies.
                            val enConflicto = i in conflictos || i in errores
                            // Each cell's onClick captures its own index i, so a tap reports
                            // exactly that cell to the view model.
                            Celda(
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                                valor = valor,
                                notas = nota,
                                activo = activo,
                                esFija = fija,
                                esFoco = i == foco,
                                esVecina = i in vecinas,
                                resaltada = coincideActivo,
                                enConflicto = enConflicto,
                                sombra = sombraDe(i, pz, variante, realce),
                                onClick = { vm.tocarCelda(i) },
                            )
                        }
                    }
                }
            }
            // capa de trazos sobre las celdas
            Canvas(Modifier.fillMaxSize()) {
                // The canvas fills the same padded box as the cell rows, so width/9 matches each
                // weighted cell. For example, 360 px gives tam 40.
                val tam = size.width / 9f
                // diagonales X / Argyle
                if (variante == Variant.X) {
                    val rs = neonRosa.copy(alpha = 0.3f)
                    // The X variant draws both main diagonals from corner to corner across the
                    // whole grid.
                    drawLine(rs, Offset(0f, 0f), Offset(size.width, size.height), strokeWidth = 3f)
                    drawLine(rs, Offset(size.width, 0f), Offset(0f, size.height), strokeWidth = 3f)
                }
                if (variante == Variant.ARGYLE) {
                    val rs = neonRosa.copy(alpha = 0.3f)
                    // Each Argyle diagonal is a line from the centre of its first cell to the
                    // centre of its last. With tam 40, cell 1 has centre (1*40+20, 0*40+20) = (60,
                    // 20).
                    for (t in Variant.ARGYLE.argyleDiagonals()) {
                        val a = t.first(); val b = t.last()
                        drawLine(rs, Offset(a % 9 * tam + tam / 2, a / 9 * tam + tam / 2),
                            Offset(b % 9 * tam + tam / 2, b / 9 * tam + tam / 2), strokeWidth = 3f)
                    }
                }
                // cuadrícula fina
                val fino = muyTenue.copy(alpha = 0.4f)
                // i runs 0..9 inclusive, so each axis gets ten thin lines, including both outer
                // edges.
                for (i in 0..9) {
                    val d = i * tam
                    drawLine(fino, Offset(d, 0f), Offset(d, size.height), strokeWidth = 1f)
                    drawLine(fino, Offset(0f, d), Offset(size.width, d), strokeWidth = 1f)
                }
                // regiones
                if (regiones != null) {
                    // Each cell draws a thick line on its right edge when its right neighbour is
                    // in another region, and on its bottom edge when the cell below is. The c < 8
                    // and r < 8 guards stop i+1 wrapping to the next row and i+9 running past 80.
                    for (r in 0 until 9) for (c in 0 until 9) {
                        val i = r * 9 + c
                        if (c < 8 && regiones[i] != regiones[i + 1])
                            drawLine(tenue, Offset((c + 1) * tam, r * tam), Offset((c + 1) * tam, (r + 1) * tam), strokeWidth = 3f)
                        if (r < 8 && regiones[i] != regiones[i + 9])
                            drawLine(tenue, Offset(c * tam, (r + 1) * tam), Offset((c + 1) * tam, (r + 1) * tam), strokeWidth = 3f)
                    }
                    // borde del cuadrado
                    drawLine(tenue, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 3f)
                    // The loop above draws only edges between cells, so the outer frame is drawn
                    // here: top, bottom, left and right.
                    drawLine(tenue, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = 3f)
                    drawLine(tenue, Offset(0f, 0f), Offset(0f, size.height), strokeWidth = 3f)
                    drawLine(tenue, Offset(size.width, 0f), Offset(size.width, size.height), strokeWidth = 3f)
                } else {
                    // Without regions, thick lines at cell offsets 0, 3, 6 and 9 mark the 3×3
                    // boxes and the outer frame together.
                    for (i in intArrayOf(0, 3, 6, 9)) {
                        val d = i * tam
                        drawLine(tenue, Offset(d, 0f), Offset(d, size.height), strokeWidth = 3f)
                        drawLine(tenue, Offset(0f, d), Offset(size.width, d), strokeWidth = 3f)
                    }
                }
                // jaulas Killer
                if (pz.variant.tipo == Variant.Tipo.KILLER) drawCages(pz.reglas.cages, tam, labelPaint)
                // signos en las aristas
                if (pz.aristas.isNotEmpty()) drawAristas(pz.aristas, tam, labelPaint)
            }
        }
        // pistas de borde fuera del tablero
        if (pz.borde != null) {
            // This canvas covers the whole square, margin included, so positions add m to reach
            // the grid. tam is the width minus both margins, divided by 9. With width 600 and m
            // 60, tam is 480/9 ≈ 53.3, the same as the inner cells.
            Canvas(Modifier.fillMaxSize()) {
                val m = margen.toPx()
                val tam = (size.width - 2 * m) / 9f
                // The lambda returns without drawing if borde is null when this runs.
                val borde = pz.borde ?: return@Canvas
                drawBordes(borde, m, tam, labelPaint)
            }
        }
    }
}

/** Pinta las pistas de borde: Sky (cian), Rossini (verde), Little Killer (ámbar). */
private fun DrawScope.drawBordes(b: Borde, m: Float, tam: Float, paint: Paint) {
    // Sky: número en cada extremo (solo si > 0).
    b.sky?.let { s ->
        paint.color = neonCian.toArgb()
        // Sky clues use s[side][i]. Sides 0 and 1 are placed above and below column i, and 2 and 3
        // left and right of row i, each centred in the margin at m*0.5.
        paint.textSize = tam * 0.40f
        for (i in 0 until 9) {
            // Zero values are skipped. With m 24 and tam 40, the top clue of column 2 is centred
            // at x = 24 + 80 + 20 = 124.
            val arriba = s[0][i]; if (arriba > 0) glifo(paint, arriba.toString(), m + i * tam + tam / 2f, m * 0.5f)
            val abajo = s[1][i]; if (abajo > 0) glifo(paint, abajo.toString(), m + i * tam + tam / 2f, size.height - m * 0.5f)
            val izq = s[2][i]; if (izq > 0) glifo(paint, izq.toString(), m * 0.5f, m + i * tam + tam / 2f)
            val der = s[3][i]; if (der > 0) glifo(paint, der.toString(), size.width - m * 0.5f, m + i * tam + tam / 2f)
        }
    }
    // Rossini: flechas verdes según el lado.
    b.rossini?.let { r ->
        paint.color = neonVerde.toArgb()
        // Rossini uses the same side order as Sky. flecha returns null for state 0, so nothing is
        // drawn for that slot.
        paint.textSize = tam * 0.5f
        for (i in 0 until 9) {
            flecha(r[0][i], 0)?.let { glifo(paint, it, m + i * tam + tam / 2f, m * 0.5f) }
            flecha(r[1][i], 1)?.let { glifo(paint, it, m + i * tam + tam / 2f, size.height - m * 0.5f) }
            flecha(r[2][i], 2)?.let { glifo(paint, it, m * 0.5f, m + i * tam + tam / 2f) }
            flecha(r[3][i], 3)?.let { glifo(paint, it, size.width - m * 0.5f, m + i * tam + tam / 2f) }
        }
    }
    // Little Killer: flecha + suma (ámbar) sobre la columna de cada diagonal.
    if (b.littleKiller.isNotEmpty()) {
        paint.color = neonAmbar.toArgb()
        // Little Killer clues are drawn only in the top margin, above column lk.col. The arrow
        // sits at 34% of the margin height and the sum at 74%, and the text size is reset between
        // the two. dir 0 gives ↘, any other value gives ↗.
        for (lk in b.littleKiller) {
            val cx = m + lk.col * tam + tam / 2f
            paint.textSize = tam * 0.5f
            val flecha = if (lk.dir == 0) "↘" else "↗"
            glifo(paint, flecha, cx, m * 0.34f)
            paint.textSize = tam * 0.3f
            glifo(paint, lk.sum.toString(), cx, m * 0.74f)
        }
    }
}

/** Flecha de Rossini para el lado dado (0 arriba, 1 abajo, 2 izquierda, 3 derecha). */
private fun flecha(estado: Int, lado: Int): String? {
    // State 0 gives no arrow, 1 points into the grid, and any other non-zero value points out of
    // it. On the top side (lado 0), state 1 gives ↓. Any lado other than 0, 1 or 2 is treated as
    // the right side.
    if (estado == 0) return null
    val entra = estado == 1
    return when (lado) {
        0 -> if (entra) "↓" else "↑"
        1 -> if (entra) "↑" else "↓"
        2 -> if (entra) "→" else "←"
        else -> if (entra) "←" else "→"
    }
}

/** Texto centrado vertical y horizontalmente en (x, y). */
private fun DrawScope.glifo(paint: Paint, s: String, x: Float, y: Float) {
    // drawText places the baseline at its y. The ascent is negative and the descent positive, so
    // subtracting their half-sum centres the glyph box on y. For ascent -12 and descent 4 the
    // baseline is y+4. Horizontal centring depends on the paint's CENTER alignment.
    drawIntoNativeCanvas { it.drawText(s, x, y - (paint.descent() + paint.ascent()) / 2f, paint) }
}

/**
 * This unwraps the Compose canvas to the Android one, so the shared Paint and drawText can be
 * used.
 */
private inline fun DrawScope.drawIntoNativeCanvas(block: (android.graphics.Canvas) -> Unit) =
    block(drawContext.canvas.nativeCanvas)

/** Jaulas Killer: recuadro discontinuo por celda + suma en la esquina. */
private fun DrawScope.drawCages(cages: List<Cage>, tam: Float, paint: Paint) {
    // ids maps each cell to its cage's list index, and -1 means the cell is in no cage. If a cell
    // is listed in two cages, the later cage wins.
    val ids = IntArray(81) { -1 }
    cages.forEachIndexed { n, cg -> cg.cells.forEach { ids[it] = n } }
    val discont = PathEffect.dashPathEffect(floatArrayOf(5f, 5f))
    val pad = tam * 0.1f
    for (r in 0 until 9) for (c in 0 until 9) {
        val i = r * 9 + c
        val id = ids[i]
        val grosor = 1.5f
        val x0 = c * tam + pad; val x1 = (c + 1) * tam - pad
        val y0 = r * tam + pad; val y1 = (r + 1) * tam - pad
        // Each cell draws a dashed side on the grid edge or where the neighbour has a different
        // id. The c == 0, c == 8, r == 0 and r == 8 tests come first, so no out-of-range index is
        // read. Sides are inset by pad, so neighbouring cages stay visibly apart.
        if (c == 0 || ids[i - 1] != id) drawLine(neonAmbar, Offset(x0, y0), Offset(x0, y1), strokeWidth = grosor, pathEffect = discont)
        if (c == 8 || ids[i + 1] != id) drawLine(neonAmbar, Offset(x1, y0), Offset(x1, y1), strokeWidth = grosor, pathEffect = discont)
        if (r == 0 || ids[i - 9] != id) drawLine(neonAmbar, Offset(x0, y0), Offset(x1, y0), strokeWidth = grosor, pathEffect = discont)
        if (r == 8 || ids[i + 9] != id) drawLine(neonAmbar, Offset(x0, y1), Offset(x1, y1), strokeWidth = grosor, pathEffect = discont)
    }
    // suma en la esquina de la primera celda de la jaula
    paint.color = neonAmbar.toArgb()
    paint.textAlign = Paint.Align.LEFT
    paint.textSize = tam * 0.26f
    for (cg in cages) {
        // The lowest index is the top row's leftmost cell of the cage. min() throws on an empty
        // list, so every cage needs at least one cell.
        val primera = cg.cells.min()
        val x = (primera % 9) * tam + pad + 2f
        // y is a baseline. Placed 0.24 tam below the padded corner with a text size of 0.26 tam,
        // the sum stays inside that corner.
        val y = (primera / 9) * tam + pad + tam * 0.24f
        drawIntoNativeCanvas { it.drawText(cg.sum.toString(), x, y, paint) }
    }
    // CENTER is restored because glifo, used by drawBordes and drawAristas, relies on it through
    // the shared Paint.
    paint.textAlign = Paint.Align.CENTER
}

/** Aristas: marcas en el borde compartido entre dos celdas (consecutivo, V/X, desigualdad). */
private fun DrawScope.drawAristas(aristas: List<Arista>, tam: Float, paint: Paint) {
    // signo de relación en el punto medio del borde compartido
    paint.textSize = tam * 0.42f
    for (a in aristas) {
        // An edge is horizontal only when b is a's right neighbour; any other b is drawn as the
        // cell below. For a = 10, b = 11 and tam 40, the mark sits at ((1+1)*40, 1*40+20) = (80,
        // 60).
        val ar = a.a / 9; val ac = a.a % 9
        val horizontal = a.b == a.a + 1 // b es la celda de la derecha
        val mx: Float; val my: Float
        if (horizontal) { mx = (ac + 1) * tam; my = ar * tam + tam / 2f } else { mx = ac * tam + tam / 2f; my = (ar + 1) * tam }
        when (a.rel) {
            Rel.CONSEC -> { // segmento blanco cortito en el borde
                val la = tam * 0.16f
                if (horizontal) drawLine(Color.White, Offset(mx, my - la), Offset(mx, my + la), strokeWidth = 4f)
                else drawLine(Color.White, Offset(mx - la, my), Offset(mx + la, my), strokeWidth = 4f)
            }
            Rel.SUM5, Rel.SUM10 -> { // chip cian "V"/"X"
                val r = tam * 0.16f
                // A small disc in the background colour hides the grid lines under the glyph. Its
                // radius is 0.16 tam.
                drawCircle(vacio, r, Offset(mx, my))
                paint.color = neonCian.toArgb()
                val s = if (a.rel == Rel.SUM10) "X" else "V"
                glifo(paint, s, mx, my)
            }
            // The glyph follows both the orientation and the relation, so the point of the chevron
            // always faces the smaller cell. Any other relation draws nothing.
            Rel.LT, Rel.GT -> { // chip verde ‹ › (izq/der) ó ˄ ˅ (arr/abj)
                val r = tam * 0.16f
                drawCircle(vacio, r, Offset(mx, my))
                paint.color = neonVerde.toArgb()
                val s = when {
                    horizontal && a.rel == Rel.LT -> "‹"   // izquierda < derecha
                    horizontal -> "›"                      // izquierda > derecha
                    a.rel == Rel.LT -> "˄"                 // arriba < abajo (vértice al tope)
                    else -> "˅"                            // arriba > abajo (vértice abajo)
                }
                glifo(paint, s, mx, my)
            }
            else -> {}
        }
    }
}

@Composable
private fun Celda(
    modifier: Modifier,
    valor: Int,
    notas: Int,
    activo: Int,
    esFija: Boolean,
    esFoco: Boolean,
    esVecina: Boolean,
    resaltada: Boolean,
    enConflicto: Boolean,
    sombra: Color,
    onClick: () -> Unit,
) {
    // Background priority is focus, then same digit as activo, then peer, then variant shade, so
    // the variant shading is hidden on focused, highlighted and peer cells.
    val fondo = when {
        esFoco -> neonCian.copy(alpha = 0.32f)
        resaltada -> neonCian.copy(alpha = 0.16f)
        esVecina -> Color.White.copy(alpha = 0.05f)
        else -> sombra
    }
    // Conflict pink overrides the white of a given, so a clashing given is also shown in pink.
    val colorTexto = when {
        enConflicto -> neonRosa
        esFija -> Color.White
        else -> neonCian
    }
    Box(
        modifier.background(fondo).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A placed value hides any notes; notes show only in an empty cell.
        when {
            valor != 0 -> Text(
                valor.toString(),
                color = colorTexto,
                fontSize = 18.sp,
                fontWeight = if (esFija) FontWeight.Bold else FontWeight.Medium,
            )
            notas != 0 -> NotasMini(notas, activo)
        }
    }
}

@Composable
private fun NotasMini(notas: Int, activo: Int) {
    Column(Modifier.fillMaxSize().padding(1.dp)) {
        // Digit d sits in row (d-1)/3, column (d-1)%3 of a 3×3 mini grid. It is shown when bit d
        // of notas is set, and bit 0 is never read. notas = 0b1010 shows 1 and 3.
        repeat(3) { gr ->
            Row(Modifier.fillMaxWidth().weight(1f)) {
                repeat(3) { gc ->
                    val d = gr * 3 + gc + 1
                    Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                        if ((notas and (1 shl d)) != 0) {
                            Text(
                                "$d",
                                color = if (d == activo) neonCian else muyTenue,
                                fontSize = 8.sp,
                                fontWeight = if (d == activo) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * POSICION gives each cell a hue from its position inside its 3×3 box, so the same position
 * matches in every box. For i = 40: (4%3)*3 + (4%3) = 4, which gives hue 160.
 */
private fun sombraDe(i: Int, p: Puzzle, v: Variant, realce: Set<Int>): Color = when (v.realce) {
    Variant.Realce.POSICION -> {
        val cuadrante = (i / 9 % 3) * 3 + (i % 9 % 3) // posición dentro de la caja (0..8)
        Color.hsv(40f * cuadrante, 0.55f, 0.9f).copy(alpha = 0.10f)
    }
    Variant.Realce.PARIDAD ->
        if (p.reglas.allowed[i] == PARES) Color.White.copy(alpha = 0.08f) else Color.Transparent
    // CELDAS shades the cells returned by highlightCells, remembered in Tablero. Any other Realce
    // value leaves the cell transparent.
    Variant.Realce.CELDAS ->
        if (i in realce) neonAmbar.copy(alpha = 0.13f) else Color.Transparent
    else -> Color.Transparent
}

// ── Teclado de números + acciones ────────────────────────────────────────────

@Composable
private fun Teclado(vm: NonetViewModel) {
    // Counts how often each digit 1..9 appears in entradas. Index 0 stays unused, and 0 or
    // out-of-range entries are ignored.
    val usados = IntArray(10).also { cont ->
        for (i in vm.entradas) if (i in 1..9) cont[i]++
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // izquierda: undo / redo / check
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Undo and redo follow the view model's availability flags. Check and hint below are
            // disabled once the puzzle is completed.
            Accion("↶", "deshacer", neonCian, vm.puedeDeshacer, onClick = { vm.deshacer() })
            Accion("↷", "rehacer", neonCian, vm.puedeRehacer, onClick = { vm.rehacerJugada() })
            Accion("♥", "comprobar", neonVerde, !vm.completado, onClick = { vm.comprobar() })
        }
        // centro: 1–9 (3×3)
        Column(
            Modifier.weight(3f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            repeat(3) { fila ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    repeat(3) { col ->
                        val d = fila * 3 + col + 1
                        // A digit placed 7 times leaves 2. More than nine placements give a
                        // negative count, and the key is dimmed from 0 down.
                        val restantes = 9 - usados[d]
                        DigitoKey(
                            digito = d,
                            restantes = restantes,
                            activo = vm.activo == d,
                            modifier = Modifier.weight(1f),
                            onClick = { vm.elegirActivo(d) },
                        )
                    }
                }
            }
        }
        // derecha: edit / borrar / pista
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The edit button is always enabled. Its label, colour and active border all come from
            // modoEdicion.
            val editando = vm.modoEdicion
            Accion(
                "✎", if (editando) "edit ✓" else "edit",
                if (editando) neonAmbar else tenue,
                true, activo = editando,
                onClick = { vm.alternarEdicion() },
            )
            // The eraser's highlight and each digit key's highlight both compare against
            // vm.activo.
            Accion("⌫", "borrar", neonRosa, true, activo = vm.activo == NonetViewModel.BORRAR, onClick = { vm.activarBorrar() })
            Accion("◌", "pista", neonAmbar, !vm.completado, onClick = { vm.pista() })
        }
    }
}

@Composable
private fun DigitoKey(digito: Int, restantes: Int, activo: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // A used-up digit is only dimmed; the key stays clickable.
    val agotado = restantes <= 0
    Box(
        modifier
            .height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (activo) neonCian.copy(alpha = 0.2f) else superficieAlta)
            .border(1.dp, if (activo) neonCian else Color.Transparent, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "$digito",
            color = if (agotado) muyTenue else neonCian,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "$restantes",
            color = muyTenue,
            fontSize = 9.sp,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 5.dp, bottom = 2.dp),
        )
    }
}

@Composable
private fun Accion(
    simbolo: String,
    etiqueta: String,
    color: Color,
    habilitado: Boolean,
    activo: Boolean = false,
    onClick: () -> Unit,
) {
    // Alpha is applied before clickable, so a disabled button stays visible at 35% opacity while
    // clickable(enabled = false) ignores its taps. An active button gets a tinted background and a
    // border in its colour.
    Box(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (activo) color.copy(alpha = 0.18f) else superficieAlta)
            .border(1.dp, if (activo) color else Color.Transparent, RoundedCornerShape(12.dp))
            .alpha(if (habilitado) 1f else 0.35f)
            .clickable(enabled = habilitado, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(simbolo, color = color, fontSize = 16.sp)
        Text(
            etiqueta,
            color = color,
            fontSize = 8.sp,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 2.dp),
        )
    }
}
