package com.melvito.android.domain

import java.math.BigDecimal

// Parses an amount with up to two decimals into minor units; null if malformed, too large or not positive.
fun moneyMinorInput(value: String): Long? =
    value.takeIf { it.matches(Regex("[0-9]+(?:\\.[0-9]{1,2})?")) }
        ?.let { normalized ->
            runCatching {
                // E.g. "12.5" becomes 1250; overflow throws, so runCatching returns null; "0.00"
                // gives null.
                BigDecimal(normalized).movePointRight(2).longValueExact().takeIf { it > 0L }
            }.getOrNull()
        }
