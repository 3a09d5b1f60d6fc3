package com.elnelor.social.ui

/** Close action for Orbit. */
internal fun orbitCloseAction(viewModel: OrbitViewModel): () -> Unit = viewModel::close
