package ru.garnonor.rpisetup

import ru.garnonor.rpisetup.update.UpdateOffer

/** Stores the last software update offer. */
internal suspend fun setUpdateOffer(model: AppViewModel, offer: UpdateOffer?) {
    // Null is stored as is, clearing any earlier offer.
    model.updateOffer = offer
}
