package com.lanromex.nonet.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Paleta neón (casi negro + fósforo + acentos)
val vacio = Color(0xFF050507)
val superficie = Color(0xFF0C0C12)
val superficieAlta = Color(0xFF14141C)
val neonVerde = Color(0xFF7CFF4F)
val neonRosa = Color(0xFFFF2E88)
val neonCian = Color(0xFF00E5FF)
val neonAmbar = Color(0xFFFFC857)
/**
 * Alpha 0xB3 is 179/255, about 70% white; muyTenue's 0x66 is 102/255, 40%.
 */
val tenue = Color(0xB3FFFFFF)      // texto secundario
val muyTenue = Color(0x66FFFFFF)

/**
 * Bright accents take near-black vacio as their on-color, so text on them stays readable.
 */
private val EsquemaNonet = darkColorScheme(
    primary = neonVerde,
    onPrimary = vacio,
    secondary = neonRosa,
    onSecondary = vacio,
    tertiary = neonCian,
    onTertiary = vacio,
    background = vacio,
    onBackground = Color.White,
    surface = superficie,
    onSurface = Color.White,
    surfaceVariant = superficieAlta,
    onSurfaceVariant = tenue
)

@Composable
fun NonetTheme(content: @Composable () -> Unit) {
    // Always this dark scheme, whatever the system's light or dark setting.
    MaterialTheme(colorScheme = EsquemaNonet, content = content)
}
