/*
 * Puts previously saved options and pending task back on the controller; a null savedPending
 * clears any current pending task.
 */
package ru.garnonor.rpisetup

import ru.garnonor.rpisetup.pulse.PulseOptions
import ru.garnonor.rpisetup.pulse.PulsePending

// RestoreOptionsState возвращает сохранённые данные перехода
internal class RestoreOptionsState(
    private val owner: PulseController,
    private val savedOptions: PulseOptions,
    private val savedPending: PulsePending?
) {
    suspend operator fun invoke() {
        with(owner) {
            options = savedOptions
            pending = savedPending
        }
    }
}
