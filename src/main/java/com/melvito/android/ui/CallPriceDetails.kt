/*
 * Renders a paid call rate's pricing details as a vertical column, with an optional offer label
 * taken from the pricing binding's kind and then an optional promotion window line showing its end
 * date.
 */
package com.melvito.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.melvito.android.R
import com.melvito.android.domain.PaidCallRate

@Composable
internal fun CallPriceDetails(rate: PaidCallRate, reserved: Boolean = false) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A null binding or kind shows no label; any kind not matched below falls back to the
        // standard offer label.
        rate.pricingBinding?.kind?.let { kind ->
            val label = when (kind) {
                "category_promotion" -> R.string.call_member_promotion
                "promotion" -> R.string.call_promotional_offer
                "category" -> R.string.call_member_offer
                else -> R.string.call_standard_offer
            }
            Text(stringResource(label), color = Accent, style = MaterialTheme.typography.labelLarge)
        }
        // The line appears only when the scope has an end date; reserved selects the reserved
        // wording, and commerceDate formats endsAt into the string's argument.
        rate.scope?.endsAt?.let { endsAt ->
            val labelRes = if (reserved) R.string.call_reserved_promotion_window else R.string.call_promotion_window
            Text(
                stringResource(labelRes, commerceDate(endsAt)),
                color = WarmGray,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
