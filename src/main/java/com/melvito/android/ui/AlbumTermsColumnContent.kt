package com.melvito.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melvito.android.domain.AlbumProduct

/**
 * Shows one product's terms with a radio choice. Selecting stores the product id, not the product.
 */
internal class AlbumTermsColumnContent(
    private val product: AlbumProduct,
    private val selectedProduct: MutableState<String?>,
    private val state: State<UiState>,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AlbumTerms(product)
            Row(verticalAlignment = Alignment.Top) {
                // Both controls select this product and are disabled while busy, so the choice
                // stays fixed then.
                RadioButton(
                    selected = selectedProduct.value == product.id,
                    onClick = { selectedProduct.value = product.id },
                    enabled = !state.value.busy,
                )
                // Has no label; it is a second tap target for the same selection.
                TextButton(onClick = { selectedProduct.value = product.id }, enabled = !state.value.busy) {
                }
            }
        }
    }
}
