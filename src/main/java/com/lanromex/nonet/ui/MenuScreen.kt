/*
 * Builds the menu as a horizontal deck with one page per variant. Each page shows a drawn 9×9
 * example grid, the variant's title and rule, the difficulty chips and a grid of numbered puzzle
 * nodes. Swiping feeds the current page back into the view model as the active variant. Every page
 * reads the same `vm.dificultad`, so the chips and the listed puzzles change together on all
 * pages. The puzzles come from `vm.cuenta` and `vm.puzzleId`, and each node is coloured by whether
 * its id is in `vm.completados` or `vm.enCurso`. The drawing helpers at the bottom use one cell
 * size `c = width / 9`, and they centre their labels with an Android `Paint` on the native canvas.
 */
package com.lanromex.nonet.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.nonet.NonetViewModel
import com.lanromex.nonet.game.Motor
import com.lanromex.nonet.model.Dificultad
import com.lanromex.nonet.model.Variant
import com.lanromex.nonet.ui.theme.muyTenue
import com.lanromex.nonet.ui.theme.neonAmbar
import com.lanromex.nonet.ui.theme.neonCian
import com.lanromex.nonet.ui.theme.neonRosa
import com.lanromex.nonet.ui.theme.neonVerde
import com.lanromex.nonet.ui.theme.superficieAlta
import com.lanromex.nonet.ui.theme.tenue
import com.lanromex.nonet.ui.theme.vacio

/**
 * Paginador horizontal de variantes (un "deck" de cartas). Arriba va
 * nonet + el indicador de página; debajo un viewer con UNA página por
 * variante: su forma, su regla, la dificultad (compartida) y sus puzzles
 * en filas de 5 nodos, coloreados por estado.
 *
 * La página inicial es [NonetViewModel.variante]; deslizar elige la
 * variante activa en el modelo.
 */
@Composable
internal fun MenuScreen(vm: NonetViewModel) {
    // With no key, this list is kept across recompositions. Page index i always maps to
    // `variantes[i]`, so the order of `Variant.entries` sets the order of the deck, the counter
    // and the dots.
    val variantes = remember { Variant.entries }
    // The pager opens on the page of the variant the model already holds as active.
    val idxInicial = variantes.indexOf(vm.variante)
    // `initialPage` only takes effect when the state is first created. After that the pager keeps
    // its own position, and the lambda supplies the page count.
    val pagerState = rememberPagerState(initialPage = idxInicial) { variantes.size }

    // Deslizar el deck cambia la variante activa → tarjeta + puzzles de
    // esa variante.
    LaunchedEffect(pagerState.currentPage) {
        // This also runs on the first composition and re-selects the initial variant.
        // `currentPage` follows the page nearest the snap position, so the active variant can
        // switch partway through a swipe.
        vm.elegirVariante(variantes[pagerState.currentPage])
    }

    Column(
        Modifier.fillMaxSize().background(vacio)
            .windowInsetsPadding(WindowInsets.systemBars),
    ) {
        Spacer(Modifier.height(20.dp))

        // ── Encabezado: nonet + indicador de página del viewer ──
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 22.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text("nonet", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                Text("desliza para ver cada variante",
                    color = muyTenue, fontSize = 12.sp)
            }
            Spacer(Modifier.weight(1f))
            // The counter is 1-based: page index 0 of 12 variants shows "1/12".
            Text("${pagerState.currentPage + 1}/${variantes.size}",
                color = muyTenue, fontSize = 13.sp)
        }

        // ── Dots de página (progreso del viewer) ──
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // There is one dot per variant. The active dot is both larger (8dp against 6dp) and
            // cyan.
            variantes.indices.forEach { i ->
                val activo = i == pagerState.currentPage
                Box(
                    Modifier.size(if (activo) 8.dp else 6.dp)
                        .clip(CircleShape)
                        .background(if (activo) neonCian else muyTenue),
                )
            }
        }

        // ── El deck: una página por variante ──
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f),
        ) { page ->
            Pagina(vm, variante = variantes[page])
        }
    }
}

/** Una "carta": lo único que cambia entre páginas es la variante (y la
 *  dificultad compartida). */
@Composable
private fun Pagina(vm: NonetViewModel, variante: Variant) {
    // Each page has its own vertical scroll state, because a long list of puzzles can be taller
    // than the pager area.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
    ) {
        Spacer(Modifier.height(8.dp))

        // ── Forma (ícono dibujado) + características ──
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The square size matters because the drawing below takes `width / 9` as its cell size
            // and also uses that value vertically.
            FormaVariante(variante, Modifier.size(168.dp))
        }
        Spacer(Modifier.height(14.dp))
        Text(variante.titulo, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(variante.regla, color = tenue, fontSize = 13.sp)

        Spacer(Modifier.height(18.dp))

        // ── Dificultad (compartida entre páginas) ──
        Text("DIFICULTAD", color = muyTenue, fontSize = 11.sp, letterSpacing = 3.sp)
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // Each chip gets an equal share of the row. Selection is compared against the shared
            // `vm.dificultad`, so tapping a chip on any page changes the difficulty on every page.
            Dificultad.entries.forEach { d ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    Chip(d.titulo, selected = d == vm.dificultad, color = neonVerde, fillWidth = true) {
                        vm.elegirDificultad(d)
                    }
                }
            }
        }

        Spacer(Modifier.height(20.dp))

        // ── Puzzles de ESTA variante (cantidad propia) ──
        val cantidad = vm.cuenta(variante, vm.dificultad)
        // The count comes from `vm.cuenta` for this page's own variant at the current difficulty,
        // so the size of the grid can differ from page to page.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("PUZZLES", color = muyTenue, fontSize = 11.sp, letterSpacing = 3.sp)
            Spacer(Modifier.weight(1f))
            // This only adds a plural "s": 1 gives "1 generado", while 0 and 3 give "0 generados"
            // and "3 generados".
            Text("$cantidad generado${if (cantidad == 1) "" else "s"}",
                color = muyTenue, fontSize = 11.sp)
        }
        Spacer(Modifier.height(10.dp))

        // Cuadrícula de nodos en filas de 5.
        val numeros = (0 until cantidad).toList()
        // Puzzle indices are grouped five per row: 12 puzzles give rows of 5, 5 and 2. A count of
        // 0 draws no rows at all.
        numeros.chunked(5).forEach { fila ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                fila.forEach { idx ->
                    val id = vm.puzzleId(variante, vm.dificultad, idx)
                    val color = when {
                        // Completed is checked first, so an id found in both sets shows as done.
                        id in vm.completados -> neonVerde   // hecho
                        id in vm.enCurso -> neonAmbar       // empezado
                        else -> muyTenue                    // nuevo
                    }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        // The label is 1-based, but the 0-based `idx` is what gets passed to
                        // `vm.abrir` and `vm.puzzleId`.
                        PuzzleNode(number = idx + 1, color = color) {
                            vm.abrir(variante, vm.dificultad, idx)
                        }
                    }
                }
                // Relleno para mantener la grilla perfecta con la última fila corta.
                repeat(5 - fila.size) {
                    // In a last row of 2 nodes, 3 weighted spacers fill the empty slots, so each
                    // node keeps a fifth of the width and stays under its column.
                    Spacer(Modifier.weight(1f))
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        // Genera un puzzle nuevo de esta variante en la dificultad activa.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Chip("✦  nuevo puzzle", selected = false, color = neonCian, fillWidth = false) {
                // The chip uses this page's variant together with the shared difficulty, matching
                // how the grid above was built.
                vm.generarNuevo(variante, vm.dificultad)
            }
        }

        Spacer(Modifier.height(40.dp))
    }
}

/** Ícono dibujado de la variante: cuadrícula de ejemplo con las marcas
 *  propias de cada variante. */
@Composable
private fun FormaVariante(variante: Variant, modifier: Modifier) {
    // A single `Paint` is kept and changed before each label (size, colour, and alignment for the
    // killer sum). Any branch that changes `textAlign` must set it back to CENTER, because the
    // other labels assume centring.
    val labelPaint = remember {
        Paint().apply {
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }
    }
    // Regiones de ejemplo (Jigsaw / Chain), cacheadas por variante.
    val regiones = remember(variante) {
        // Recomputed only when the variant changes. The result is indexed as `row * 9 + col`, one
        // region value per cell. Null means the frame below falls back to the standard 3×3 boxes.
        when (variante.tipo) {
            Variant.Tipo.JIGSAW -> Motor.jigsawEjemplo()
            Variant.Tipo.CHAIN -> Motor.chainEjemplo()
            else -> null
        }
    }
    Box(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(superficieAlta)
            .padding(10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        androidx.compose.foundation.Canvas(Modifier.fillMaxSize()) {
            // `c` is the side of one cell. For example, 168dp minus 10dp padding on each side
            // leaves 148dp, so c is about 16.4dp.
            val c = size.width / 9f
            // Resaltado de celdas según la variante.
            val resalte = neonAmbar.copy(alpha = 0.3f)
            when (variante.realce) {
                // Cell indices are row-major: index 40 gives column 40 % 9 = 4 and row 40 / 9 = 4.
                Variant.Realce.CELDAS -> for (idx in variante.highlightCells()) {
                    drawRect(resalte, Offset((idx % 9) * c, (idx / 9) * c),
                        Size(c, c))
                }
                Variant.Realce.POSICION -> for (k in 0 until 81) {
                    // The hue depends on the cell's position inside its box, `(row % 3) * 3 + col
                    // % 3`, which runs from 0 to 8, times 40°. For k = 10 (row 1, column 1), that
                    // is 4 × 40 = 160°. Cells in the same spot of different boxes therefore share
                    // a colour.
                    val tono = Color.hsv(40f * ((k / 9 % 3) * 3 + (k % 9 % 3)), 0.55f, 0.9f)
                    drawRect(tono.copy(alpha = 0.16f),
                        Offset((k % 9) * c, (k / 9) * c), Size(c, c))
                }
                Variant.Realce.PARIDAD -> for (k in 0 until 81)
                    // This gives a checkerboard: only cells where row + column is even are tinted.
                    if ((k / 9 + k % 9) % 2 == 0)
                        drawRect(Color.White.copy(alpha = 0.1f),
                            Offset((k % 9) * c, (k / 9) * c), Size(c, c))
                else -> {}
            }
            // Cuadrícula fina.
            for (i in 0..9) {
                // Ten lines per axis cover the nine cells, including both outer edges.
                drawLine(muyTenue.copy(alpha = 0.5f), Offset(i * c, 0f), Offset(i * c, size.height), strokeWidth = 1f)
                drawLine(muyTenue.copy(alpha = 0.5f), Offset(0f, i * c), Offset(size.width, i * c), strokeWidth = 1f)
            }
            // Fronteras gruesas: o regiones de ejemplo (Jigsaw / Chain) o cajas 3×3.
            if (regiones != null) {
                for (r in 0 until 9) for (cidx in 0 until 9) {
                    val idx = r * 9 + cidx
                    // A thick edge is drawn only between neighbours in different regions. The
                    // guard `cidx < 8` keeps `idx + 1` in the same row, and `r < 8` keeps `idx +
                    // 9` inside the 81 cells.
                    if (cidx < 8 && regiones[idx] != regiones[idx + 1])
                        drawLine(tenue, Offset((cidx + 1) * c, r * c),
                            Offset((cidx + 1) * c, (r + 1) * c), strokeWidth = 3f)
                    if (r < 8 && regiones[idx] != regiones[idx + 9])
                        drawLine(tenue, Offset(cidx * c, (r + 1) * c),
                            Offset((cidx + 1) * c, (r + 1) * c), strokeWidth = 3f)
                }
                // The neighbour tests never cover the outer border, so the frame is stroked
                // separately.
                drawRect(tenue, Offset.Zero, Size(size.width, size.height),
                    style = Stroke(width = 3f))
            } else for (b in 0..9 step 3) {
                // With b = 0, 3, 6 and 9 there are four thick lines per axis, framing the nine
                // boxes.
                drawLine(tenue, Offset(b * c, 0f), Offset(b * c, size.height), strokeWidth = 3f)
                drawLine(tenue, Offset(0f, b * c), Offset(size.width, b * c), strokeWidth = 3f)
            }

            // Skyscraper: pistas de ejemplo en los bordes.
            if (variante == Variant.SKYSCRAPER) {
                labelPaint.textSize = c * 0.55f
                labelPaint.color = neonCian.toArgb()
                // `cx` and `cy` return cell centres, so the sample clues sit inside the first row
                // and the first column rather than outside the grid.
                texto(labelPaint, "2", cx(c, 1), cy(c, 0))
                texto(labelPaint, "3", cx(c, 4), cy(c, 0))
                texto(labelPaint, "1", cx(c, 7), cy(c, 0))
                texto(labelPaint, "2", cx(c, 0), cy(c, 3))
                texto(labelPaint, "4", cx(c, 0), cy(c, 6))
            }
            // Little Killer: flecha diagonal + "17".
            if (variante == Variant.LITTLE_KILLER) {
                labelPaint.textSize = c * 0.6f
                labelPaint.color = neonAmbar.toArgb()
                texto(labelPaint, "↘", cx(c, 1), cy(c, 0))
                labelPaint.textSize = c * 0.45f
                texto(labelPaint, "17", cx(c, 1), cy(c, 1))
            }
            // Rossini: dos flechas.
            if (variante == Variant.ROSSINI) {
                labelPaint.textSize = c * 0.7f
                labelPaint.color = neonVerde.toArgb()
                texto(labelPaint, "↓", cx(c, 3), cy(c, 0))
                texto(labelPaint, "→", cx(c, 0), cy(c, 5))
            }
            // Argyle: sus diagonales.
            if (variante == Variant.ARGYLE) for (d in variante.argyleDiagonals()) {
                // Each diagonal is drawn as one straight line from the centre of its first listed
                // cell to the centre of its last.
                drawLine(neonRosa, Offset(cx(c, d.first() % 9), cy(c, d.first() / 9)),
                    Offset(cx(c, d.last() % 9), cy(c, d.last() / 9)), 2.5f)
            }

            when (variante) {
                Variant.X -> {
                    drawLine(neonRosa, Offset(0f, 0f), Offset(size.width, size.height), 3f)
                    drawLine(neonRosa, Offset(size.width, 0f), Offset(0f, size.height), 3f)
                }
                Variant.CONSECUTIVO -> {
                    // This is a short vertical bar 0.4c tall, on the border between columns 3 and
                    // 4, centred on row 4.
                    drawLine(Color.White, Offset(4 * c, cy(c, 4) - c * 0.2f), Offset(4 * c, cy(c, 4) + c * 0.2f), 5f)
                }
                Variant.XV -> {
                    labelPaint.textSize = c * 0.7f; labelPaint.color = neonCian.toArgb()
                    // An x of 4c or 6c falls on a column border, so "X" sits between columns 3 and
                    // 4 in row 3, and "V" sits between columns 5 and 6 in row 5.
                    texto(labelPaint, "X", 4 * c, cy(c, 3)); texto(labelPaint, "V", 6 * c, cy(c, 5))
                }
                Variant.MAYOR_QUE -> {
                    labelPaint.textSize = c * 0.8f; labelPaint.color = neonVerde.toArgb()
                    // "‹" sits on the vertical border at x = 4c in row 4. "˄" sits on the
                    // horizontal border at y = 4c in column 5.
                    texto(labelPaint, "‹", 4 * c, cy(c, 4)); texto(labelPaint, "˄", cx(c, 5), 4 * c)
                }
                Variant.KILLER -> {
                    // Jaula de ejemplo con borde punteado interior y su suma.
                    val dash = PathEffect.dashPathEffect(floatArrayOf(5f, 5f))
                    val ins = c * 0.12f
                    // The pairs are (row, column), so this cage is an L shape: (2,2), (2,3) and
                    // (3,2).
                    drawCage(listOf(2 to 2, 2 to 3, 3 to 2), c, ins, dash)
                    labelPaint.textSize = c * 0.42f; labelPaint.color = neonAmbar.toArgb(); labelPaint.textAlign = Paint.Align.LEFT
                    // The sum is left-aligned at the cage's inset top-left corner, with its
                    // baseline 0.4c below that inset top.
                    drawContext.canvas.nativeCanvas.drawText("15", 2 * c + ins + 2f, 2 * c + ins + c * 0.4f, labelPaint)
                    labelPaint.textAlign = Paint.Align.CENTER
                }
                else -> {}
            }
        }
    }
}

/** Borde punteado de una jaula: sólo los lados que no tocan otra celda de la jaula. */
private fun DrawScope.drawCage(rc: List<Pair<Int, Int>>, cell: Float, ins: Float, dash: PathEffect) {
    // The set lets each side of a cell be tested against its neighbour. For (2,2), the right
    // neighbour (2,3) and the one below, (3,2), are in the cage, so only its left and top sides
    // are drawn.
    val set = rc.toHashSet()
    rc.forEach { (r, cc) ->
        val xi = cc * cell + ins; val xf = (cc + 1) * cell - ins
        val yi = r * cell + ins; val yf = (r + 1) * cell - ins
        if (set.contains(r to cc - 1).not()) drawLine(neonAmbar, Offset(xi, yi), Offset(xi, yf), 1.5f, pathEffect = dash)
        if (set.contains(r to cc + 1).not()) drawLine(neonAmbar, Offset(xf, yi), Offset(xf, yf), 1.5f, pathEffect = dash)
        if (set.contains(r - 1 to cc).not()) drawLine(neonAmbar, Offset(xi, yi), Offset(xf, yi), 1.5f, pathEffect = dash)
        if (set.contains(r + 1 to cc).not()) drawLine(neonAmbar, Offset(xi, yf), Offset(xf, yf), 1.5f, pathEffect = dash)
    }
}

/**
 * A cell centre is half a cell past its start: with c = 16 and column 4, this gives 72.
 */
private fun DrawScope.cx(c: Float, col: Int) = c * (col + 0.5f)
private fun DrawScope.cy(c: Float, fila: Int) = c * (fila + 0.5f)
private fun DrawScope.texto(p: Paint, s: String, x: Float, y: Float) {
    // `ascent` is negative, so subtracting `(descent + ascent) / 2` moves the baseline down to
    // centre the glyphs on y. For example, with an ascent of -10 and a descent of 3, the baseline
    // moves down by 3.5.
    drawIntoNativeCanvas { it.drawText(s, x, y - (p.descent() + p.ascent()) / 2f, p) }
}
private inline fun DrawScope.drawIntoNativeCanvas(block: (Canvas) -> Unit) {
    // This hands the block the underlying Android canvas, which is needed to draw text with an
    // Android `Paint`.
    block(drawContext.canvas.nativeCanvas)
}

/** Chip de selección; si [fillWidth], ocupa el espacio disponible. */
@Composable
private fun Chip(
    text: String, selected: Boolean, color: Color, fillWidth: Boolean = false,
    onClick: () -> Unit,
) {
    // With `fillWidth`, a difficulty chip fills its weighted box. Otherwise the chip wraps its
    // label, as the "nuevo puzzle" chip does.
    val base = if (fillWidth) Modifier.fillMaxWidth() else Modifier
    // Clipping comes before the background and the click handler, so both follow the pill shape
    // (50 is a percentage, giving fully round ends). Padding comes after `clickable`, so the
    // padded area also responds to taps.
    val mod = base.clip(RoundedCornerShape(50))
        .background(if (selected) color.copy(alpha = 0.18f) else superficieAlta)
        .border(1.dp, if (selected) color else Color.Transparent, RoundedCornerShape(50))
        .clickable(onClick = onClick)
        .padding(horizontal = 16.dp, vertical = 10.dp)
    Box(mod, contentAlignment = Alignment.Center) {
        // Etiqueta de una sola línea.
        Text(text, color = if (selected) color else tenue,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1)
    }
}

/** Nodo numerado; [color] = estado del puzzle. */
@Composable
private fun PuzzleNode(number: Int, color: Color, onClick: () -> Unit) {
    // The status colour appears three times: on the tile border at 70% alpha, on the number, and
    // on a 6dp dot under the tile.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(52.dp).clip(RoundedCornerShape(14.dp))
                .background(superficieAlta)
                .border(1.5.dp, color.copy(alpha = 0.7f), RoundedCornerShape(14.dp))
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text("$number", color = color, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(4.dp))
        Box(Modifier.size(6.dp).clip(CircleShape).background(color))
    }
}
