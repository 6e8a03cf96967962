package ru.garnonor.rpisetup

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

// Outermost remote job. Owns busy/error and makes cleanup survive cancellation
// by running it in NonCancellable.
suspend fun PulseController.runOperation(block: suspend () -> Unit) {
    try {
        block()
    } catch (cancelled: CancellationException) {
        // Rethrown before the generic catch so a cancelled job propagates and is never reported as
        // an error.
        throw cancelled
    } catch (failure: Exception) {
        withContext(Dispatchers.Main) { reportOperationError(failure) }
    } finally {
        withContext(NonCancellable + Dispatchers.Main) { refreshAfterOperation() }
    }
}
