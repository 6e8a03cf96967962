package ru.garnonor.rpisetup

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.garnonor.rpisetup.ui.AppScreen

/** The whole app: the Material theme around the main screen and its view model. */
@Composable
fun App() {
    MaterialTheme {
        AppScreen(viewModel<AppViewModel>())
    }
}
