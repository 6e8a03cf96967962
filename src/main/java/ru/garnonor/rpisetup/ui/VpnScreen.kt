/*
 * Builds the VPN tab as a full-screen column that scrolls vertically, with 16 dp padding and 10 dp
 * between items, holding PulseSection with the shared view model.
 */
package ru.garnonor.rpisetup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.garnonor.rpisetup.AppViewModel

@Composable
fun VpnScreen(vm: AppViewModel) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        PulseSection(vm)
    }
}
