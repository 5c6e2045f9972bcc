package com.lanromex.nonet.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Paleta neón (casi negro + fósforo + acentos)
val Vacio = Color(0xFF050507)
val Superficie = Color(0xFF0C0C12)
val SuperficieAlta = Color(0xFF14141C)
val NeonVerde = Color(0xFF7CFF4F)
val NeonRosa = Color(0xFFFF2E88)
val NeonCian = Color(0xFF00E5FF)
val NeonAmbar = Color(0xFFFFC857)
/**
 * Alpha 0xB3 is 179/255, about 70% white; MuyTenue's 0x66 is 102/255, 40%.
 */
val Tenue = Color(0xB3FFFFFF)      // texto secundario
val MuyTenue = Color(0x66FFFFFF)

/**
 * Bright accents take near-black Vacio as their on-color, so text on them stays readable.
 */
private val EsquemaNonet = darkColorScheme(
    primary = NeonVerde,
    onPrimary = Vacio,
    secondary = NeonRosa,
    onSecondary = Vacio,
    tertiary = NeonCian,
    onTertiary = Vacio,
    background = Vacio,
    onBackground = Color.White,
    surface = Superficie,
    onSurface = Color.White,
    surfaceVariant = SuperficieAlta,
    onSurfaceVariant = Tenue
)

@Composable
fun NonetTheme(content: @Composable () -> Unit) {
    // Always this dark scheme, whatever the system's light or dark setting.
    MaterialTheme(colorScheme = EsquemaNonet, content = content)
}
