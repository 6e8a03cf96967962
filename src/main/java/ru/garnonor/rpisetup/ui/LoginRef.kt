/*
 * Produces a no-argument callback bound to this controller's login.
 */
package ru.garnonor.rpisetup.ui

import ru.garnonor.rpisetup.PulseController

internal fun createLoginRef(receiver: PulseController): () -> Unit = receiver::login
