/*
 * Replaces the owner's status with the given install-progress text each time it is invoked.
 */
package ru.garnonor.rpisetup

// SetInstallStatus показывает ход установки
internal class SetInstallStatus(
    private val owner: PulseController,
    private val text: String
) {
    suspend operator fun invoke() {
        with(owner) {
            status = text
        }
    }
}
