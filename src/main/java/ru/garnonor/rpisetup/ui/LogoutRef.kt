/*
 * Produces a no-argument callback bound to this controller's logout.
 */
package ru.garnonor.rpisetup.ui

import ru.garnonor.rpisetup.PulseController

internal fun createLogoutRef(receiver: PulseController): () -> Unit = receiver::logout
