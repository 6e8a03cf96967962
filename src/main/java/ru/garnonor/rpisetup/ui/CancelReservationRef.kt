/*
 * Turns the controller's cancelReservation into a bound no-argument callback.
 */
package ru.garnonor.rpisetup.ui

import ru.garnonor.rpisetup.PulseController

internal fun createCancelReservationRef(receiver: PulseController): () -> Unit =
    receiver::cancelReservation
