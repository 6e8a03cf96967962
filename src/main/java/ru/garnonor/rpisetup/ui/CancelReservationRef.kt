package ru.garnonor.rpisetup.ui

import ru.garnonor.rpisetup.PulseController

/**
 * The bound reference always calls cancelReservation on this receiver instance.
 */
internal fun CreateCancelReservationRef(receiver: PulseController): () -> Unit =
    receiver::cancelReservation
