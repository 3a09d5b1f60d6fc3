/*
 * Acts as an (Account) -> Unit callback that forwards each account to accountChanged on the view
 * model.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.Account

internal class AccountChangedAction(private val viewModel: AppViewModel) : (Account) -> Unit {
    override fun invoke(account: Account) {
        viewModel.accountChanged(account)
    }
}
