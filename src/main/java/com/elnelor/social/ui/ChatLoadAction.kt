/*
 * Returns a reference to load bound to the given chat view model.
 */
package com.elnelor.social.ui

internal fun chatLoadAction(viewModel: ChatViewModel) = viewModel::load
