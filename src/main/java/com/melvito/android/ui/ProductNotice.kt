/*
 * Draws a full-width rounded box around the given text. The accent colour both fills it, faintly,
 * and borders it.
 */
package com.melvito.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A notice about the product's state (not configured, already claimed), framed in the accent.
 */
@Composable
fun ProductNotice(text: String) {
    // The fill uses 6% of the accent and the border 28%, so the frame reads stronger than the
    // background.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Accent.copy(alpha = .06f), border = BorderStroke(1.dp, Accent.copy(alpha = .28f))) {
        Text(text, color = Ink, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp))
    }
}
