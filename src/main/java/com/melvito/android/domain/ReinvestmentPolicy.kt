/*
 * Versioned, per-currency policy that keeps a numerator and denominator as separate Long values,
 * with minimum and maximum limits.
 */
package com.melvito.android.domain

data class ReinvestmentPolicy(val id: String, val version: Int, val currency: String, val test: Boolean, val numeratorCredits: Long, val denominatorMinor: Long, val minimumMinor: Long, val maximumMinor: Long, val active: Boolean)
