/*
 * Sets the owner's journalError flag to true; this class never clears it.
 */
package ru.garnonor.rpisetup

// SetJournalError отмечает ошибку журнала
internal class SetJournalError(
    private val owner: PulseController,
) {
    suspend operator fun invoke() {
        with(owner) {
            journalError = true
        }
    }
}
