/*
 * Holds a wallet's credit and earnings amounts as Long values, with currency, labels and cash
 * balances; defaults leave commercial use off and sandbox on.
 */
package com.melvito.android.domain

data class Wallet(
    val spendingCredits: Long,
    val promotionalCredits: Long,
    val pendingEarnings: Long,
    val availableEarnings: Long,
    val transactionLabels: List<String>,
    val payoutReserved: Long = 0,
    val recoveryCredits: Long = 0,
    val currency: String,
    val commercialEnabled: Boolean = false,
    val sandbox: Boolean = true,
    val cashBalances: List<EarningsCurrencyBalance> = emptyList()
)
