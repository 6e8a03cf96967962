/*
 * Wraps the owner's save method as a (PulsePending) -> Unit function value that can be passed as a
 * callback.
 */
package ru.garnonor.rpisetup

import ru.garnonor.rpisetup.pulse.PulsePending

// SavePendingRef отдаёт функцию сохранения задачи
internal class SavePendingRef(
    private val owner: PulseController,
) : (PulsePending) -> Unit {
    override fun invoke(value: PulsePending) {
        owner.save(value)
    }
}
