package com.elnelor.social.ui

/** The peer tile's follow action. */
internal fun orbitFollowAction(viewModel: OrbitViewModel): () -> Unit = viewModel::follow
