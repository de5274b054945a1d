/*
 * Carries a verification id and a nullable development code for one challenge.
 */
package com.melvito.android.domain

data class VerificationChallenge(
    val verificationId: String,
    val developmentCode: String?
)
