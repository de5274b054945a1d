/*
 * Sign-up input held as plain strings plus terms and marketing consent flags.
 */
package com.melvito.android.domain

data class Registration(val name: String, val email: String, val password: String, val birthDate: String, val termsAccepted: Boolean, val marketingConsent: Boolean, val locale: String)
