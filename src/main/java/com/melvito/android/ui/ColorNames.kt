package com.melvito.android.ui

/**
 * The lower-case names the screens use for the shared colours of Theme.kt, kept in their own file
 * because Ink and ink would compile to the same getter name. Muted is the warm-gray muted text and
 * DeepBronze the test-money banner text, drawn in the accent.
 */
val ink = Ink
val accent = Accent
val warmGray = WarmGray
val sand = Sand
val Muted = WarmGray
val DeepBronze = Accent
