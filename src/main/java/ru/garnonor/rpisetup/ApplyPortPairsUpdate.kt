package ru.garnonor.rpisetup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garnonor.rpisetup.control.PortPair

/**
 * Replaces the local [AppViewModel.ctlPairs] list with the parsed remote [pairs], logs one line
 * and stores the collected [reply]. Runs on [Dispatchers.Main].
 */
internal suspend fun applyPortPairsUpdate(
    model: AppViewModel,
    pairs: List<PortPair>,
    reply: String,
) = withContext(Dispatchers.Main) {
    model.log.info("Применено. На малинке сейчас пар: ${pairs.size}")
    // Filled in place rather than reassigned, so holders of this list see the change.
    model.ctlPairs.clear()
    model.ctlPairs.addAll(pairs)
    // Also kept as the parsed list itself.
    model.ctlPairsRemote = pairs
    model.ctlLastReply = reply
}
