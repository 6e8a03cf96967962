/*
 * Sets the owner's status text to the reservation-cancelled message; nothing else on the owner
 * changes.
 */
package ru.garnonor.rpisetup

// CancelReservationStatus показывает отмену резерва
internal class CancelReservationStatus(
    private val owner: PulseController,
) {
    suspend operator fun invoke() {
        with(owner) {
            status = "Резерв отменён"
        }
    }
}
