package com.elnelor.social.ui

/** Retry action after a card failed to load: reloads the card. */
internal fun orbitReloadCardAction(viewModel: OrbitViewModel): () -> Unit = viewModel::reloadCard
