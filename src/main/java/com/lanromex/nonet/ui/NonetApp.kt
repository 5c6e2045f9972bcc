/*
 * Shows the menu or the board, depending on the view model's pantalla; on the board, the system
 * back action returns to the menu.
 */
package com.lanromex.nonet.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanromex.nonet.NonetViewModel
import com.lanromex.nonet.Pantalla

@Composable
internal fun NonetApp(model: NonetViewModel = viewModel()) {
    when (model.pantalla) {
        Pantalla.Menu -> MenuScreen(model)
        // BackHandler is composed only on the board, so on the menu, back keeps its default
        // behaviour.
        Pantalla.Tablero -> {
            // En el juego, atrás vuelve al menú
            BackHandler { model.volverAlMenu() }
            BoardScreen(model)
        }
    }
}
