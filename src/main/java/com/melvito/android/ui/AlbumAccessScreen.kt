package com.melvito.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melvito.android.R
import com.melvito.android.domain.AlbumProduct

@Composable
internal fun AlbumTerms(product: AlbumProduct) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(product.name, style = MaterialTheme.typography.titleLarge)
        // Arguments fill album_product_terms by position: credits, bucket label, duration, request
        // validity, version. Reordering them mislabels the terms. Only the exact string
        // "promotional" picks the promotional label; any other fundingBucket value shows the
        // spending label.
        Text(
            stringResource(
                R.string.album_product_terms,
                product.credits,
                stringResource(
                    if (product.fundingBucket == "promotional") R.string.placement_promotional_bucket
                    else R.string.placement_spending_bucket
                ),
                product.durationSeconds,
                product.requestValiditySeconds,
                product.version
            )
        )
        Text(stringResource(R.string.album_conditional_terms), color = WarmGray)
        Text(stringResource(R.string.album_refund_terms), color = WarmGray)
        Text(stringResource(R.string.album_no_earnings), color = WarmGray)
    }
}

@Composable
internal fun AlbumRecovery(state: UiState, model: MemberViewModel) {
    // The card is drawn only while an album action is pending; otherwise the composable renders
    // nothing.
    val pendingAlbumAction = state.pendingAlbumAction ?: return
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                stringResource(R.string.album_recovery_title),
                style = MaterialTheme.typography.titleLarge
            )
            Text(stringResource(R.string.album_recovery_body))
            Text(pendingAlbumAction.product.name, color = WarmGray)
            // Disabled while busy so recovery cannot be started again during an operation in
            // progress.
            Button(onClick = { model.recoverAlbumAction() }, enabled = !state.busy) {
                Text(stringResource(R.string.album_recovery_action))
            }
        }
    }
}
