package com.elnelor.social.ui

import com.elnelor.social.data.Account

/**
 * Hands the changed account straight to the view model, unmodified.
 */
internal class AccountChangedAction19(private val viewModel: AppViewModel) : (Account) -> Unit {
    override fun invoke(account: Account) = viewModel.accountChanged(account)
}
