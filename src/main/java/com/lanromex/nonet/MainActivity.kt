package com.lanromex.nonet

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.lanromex.nonet.ui.NonetApp
import com.lanromex.nonet.ui.theme.NonetTheme

/** Actividad de entrada: el menú y el tablero viven en Compose. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { NonetTheme { NonetApp() } }
    }
}
