package com.melvito.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The heading of one section of a list, in the title face.
 */
@Composable
fun SectionTitle(text: String) = Text(text, style = MaterialTheme.typography.titleLarge)
